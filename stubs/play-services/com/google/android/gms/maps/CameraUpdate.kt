// Stand-in for the Maps SDK's CameraUpdate (the real map needs Google Play services): a target and a zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)
