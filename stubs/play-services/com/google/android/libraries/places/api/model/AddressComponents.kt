// Stand-in for the Places SDK's AddressComponents (the served Places 6.x lacks the API the app calls).
package com.google.android.libraries.places.api.model

class AddressComponents internal constructor(private val components: List<AddressComponent>) {

    fun asList(): List<AddressComponent> = components
}
