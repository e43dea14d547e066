// Stand-in for the Maps SDK's LatLng (the real one ships with play-services-maps, which needs Google Play services).
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
