// Stand-in for the Maps SDK's UiSettings (the real map needs Google Play services): only remembers the setting.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled: Boolean = false
}
