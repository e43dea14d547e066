// Stand-in for the Maps SDK's GoogleMap, which needs Google Play services to draw: keeps the camera and
// the markers in memory, and a tap on SupportMapFragment's placeholder reaches the click listener as the
// camera's target.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    val uiSettings = UiSettings()

    internal var target = LatLng(0.0, 0.0)
        private set
    internal var zoom = 2f
        private set
    internal val markers = mutableListOf<Marker>()

    /** Told of every camera or marker change, so the placeholder can show them. */
    internal var onChange: (() -> Unit)? = null

    private var clickListener: OnMapClickListener? = null

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.latLng) { "MarkerOptions needs a position" }
        val marker = Marker(this, position, options.titleText)
        markers.add(marker)
        onChange?.invoke()
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        target = update.target
        zoom = update.zoom
        onChange?.invoke()
    }

    /** Nothing is drawn, so there is nothing to animate: the camera moves at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    internal fun click() {
        clickListener?.onMapClick(target)
    }

    internal fun remove(marker: Marker) {
        if (markers.remove(marker)) onChange?.invoke()
    }
}
