// Stand-in for the Places SDK's Place (the served Places 6.x lacks the API the app calls): what the user
// typed into the place form, carried in the form's result Intent as a Bundle.
package com.google.android.libraries.places.api.model

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng

/**
 * The SDK makes Places through Place.builder(), which this stub lacks.
 */
class Place internal constructor(
    val name: String?,
    val address: String?,
    val latLng: LatLng?,
    val addressComponents: AddressComponents?
) {

    /**
     * The SDK's Place.Field lists many more fields, such as PHONE_NUMBER and RATING; only these
     * five exist here.
     */
    enum class Field { ID, NAME, ADDRESS, LAT_LNG, ADDRESS_COMPONENTS }

    internal fun toBundle() = Bundle().apply {
        putString(KEY_NAME, name)
        putString(KEY_ADDRESS, address)
        latLng?.let { putDoubleArray(KEY_LAT_LNG, doubleArrayOf(it.latitude, it.longitude)) }
        addressComponents?.let { components ->
            putStringArrayList(KEY_COMPONENT_NAMES, ArrayList(components.asList().map { it.name }))
            putStringArrayList(KEY_COMPONENT_TYPES, ArrayList(components.asList().map { it.types.joinToString(",") }))
        }
    }

    internal companion object {
        private const val KEY_NAME = "name"
        private const val KEY_ADDRESS = "address"
        private const val KEY_LAT_LNG = "lat_lng"
        private const val KEY_COMPONENT_NAMES = "component_names"
        private const val KEY_COMPONENT_TYPES = "component_types"

        fun fromBundle(bundle: Bundle): Place {
            val names = bundle.getStringArrayList(KEY_COMPONENT_NAMES)
            val types = bundle.getStringArrayList(KEY_COMPONENT_TYPES)
            val components = if (names != null && types != null) {
                AddressComponents(names.zip(types) { name, joined -> AddressComponent(name, joined.split(",")) })
            } else {
                null
            }
            return Place(
                name = bundle.getString(KEY_NAME),
                address = bundle.getString(KEY_ADDRESS),
                latLng = bundle.getDoubleArray(KEY_LAT_LNG)?.let { LatLng(it[0], it[1]) },
                addressComponents = components
            )
        }
    }
}
