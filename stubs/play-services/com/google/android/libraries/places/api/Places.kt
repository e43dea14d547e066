// Stand-in for the Places SDK entry point (the served Places 6.x lacks initialize(Context, String) and the
// autocomplete widget): remembers that it was initialised, which the place form requires.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient
import java.util.Locale

object Places {

    @Volatile
    private var initialized = false

    @JvmStatic
    fun initialize(context: Context, apiKey: String) = initialize(context, apiKey, null)

    /** No service is called, so neither the key nor the locale is used. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun initialize(context: Context, apiKey: String, locale: Locale?) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(initialized) { "Places must be initialized first" }
        return object : PlacesClient {}
    }
}
