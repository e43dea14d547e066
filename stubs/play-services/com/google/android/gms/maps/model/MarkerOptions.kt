// Stand-in for the Maps SDK's MarkerOptions (the real map needs Google Play services): position and title.
package com.google.android.gms.maps.model

class MarkerOptions {

    internal var latLng: LatLng? = null
        private set
    internal var titleText: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { this.latLng = latLng }

    fun title(title: String?): MarkerOptions = apply { titleText = title }
}
