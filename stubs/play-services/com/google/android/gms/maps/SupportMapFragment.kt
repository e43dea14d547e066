// Stand-in for the Maps SDK's SupportMapFragment, which needs Google Play services to draw tiles: shows a
// plain coloured box labelled "Map" with the camera target and markers; a tap on it is a tap on the map.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Locale

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val waiting = mutableListOf<OnMapReadyCallback>()
    private var label: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val placeholder = TextView(requireContext()).apply {
            setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xD3))
            setTextColor(Color.rgb(0x33, 0x44, 0x3A))
            gravity = Gravity.CENTER
            contentDescription = "Map"
            setOnClickListener { map.click() }
        }
        label = placeholder
        return placeholder
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map.onChange = { showMap() }
        showMap()
        if (waiting.isNotEmpty()) {
            val callbacks = waiting.toList()
            waiting.clear()
            Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onMapReady(map) } }
        }
    }

    override fun onDestroyView() {
        map.onChange = null
        label = null
        super.onDestroyView()
    }

    /** Calls back at once when the view exists, otherwise on the main thread once it does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else waiting.add(callback)
    }

    private fun showMap() {
        label?.text = buildString {
            append("Map\n")
            append(String.format(Locale.US, "%.5f, %.5f  zoom %.0f", map.target.latitude, map.target.longitude, map.zoom))
            map.markers.forEach { marker ->
                append(String.format(Locale.US, "\n%s: %.5f, %.5f", marker.title ?: "Marker", marker.position.latitude, marker.position.longitude))
            }
        }
    }
}
