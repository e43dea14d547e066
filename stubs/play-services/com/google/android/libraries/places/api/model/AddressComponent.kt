// Stand-in for the Places SDK's AddressComponent (the served Places 6.x lacks the API the app calls):
// a name and its types, such as "locality" or "postal_code".
package com.google.android.libraries.places.api.model

class AddressComponent internal constructor(val name: String, val types: List<String>)
