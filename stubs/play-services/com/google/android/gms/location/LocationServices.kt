// Stand-in for Google Play services' LocationServices entry point, which needs the Play services app:
// hands out the stand-in fused location client.
package com.google.android.gms.location

import android.content.Context

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}
