// Stand-in for the Maps SDK's Marker (the real map needs Google Play services): a marker kept by GoogleMap.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, val position: LatLng, val title: String?) {

    fun remove() = map.remove(this)
}
