// Stand-in for the Maps SDK's ready callback (the real map needs Google Play services).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}
