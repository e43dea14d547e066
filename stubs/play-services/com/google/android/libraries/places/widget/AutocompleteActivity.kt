// Stand-in for the Places SDK's autocomplete screen (the served Places 6.x has none, and no place search
// can run here): a plain form, views built in code, where the user types the place. Done returns it with
// RESULT_OK; Cancel or Back return RESULT_CANCELED.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AddressComponents
import com.google.android.libraries.places.api.model.Place

class AutocompleteActivity : Activity() {

    /**
     * No RESULT_ERROR is defined here, unlike the SDK's AutocompleteActivity, which ends with it
     * when a search fails; this form ends only with RESULT_OK or RESULT_CANCELED.
     */
    companion object {
        // Tags of the form's views, for findViewWithTag.
        const val TAG_NAME = "place_name"
        const val TAG_ADDRESS = "place_address"
        const val TAG_LATITUDE = "place_latitude"
        const val TAG_LONGITUDE = "place_longitude"
        const val TAG_CITY = "place_city"
        const val TAG_POSTAL_CODE = "place_postal_code"
        const val TAG_DONE = "place_done"
        const val TAG_CANCEL = "place_cancel"

        private const val DECIMAL =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    }

    private lateinit var fields: Set<Place.Field>
    private val inputs = mutableMapOf<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fields = intent.getStringArrayListExtra(Autocomplete.EXTRA_FIELDS).orEmpty()
            .mapNotNull { name -> Place.Field.values().firstOrNull { it.name == name } }
            .toSet()

        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        form.addView(TextView(this).apply {
            text = "Enter a place"
            textSize = 20f
        })
        // The SDK's screen shows one search box whatever fields are asked for, and the fields only
        // choose what the Place holds; here each requested field gets its own input.
        if (Place.Field.NAME in fields) addInput(form, TAG_NAME, "Name", InputType.TYPE_CLASS_TEXT)
        if (Place.Field.ADDRESS in fields) addInput(form, TAG_ADDRESS, "Address", InputType.TYPE_CLASS_TEXT)
        if (Place.Field.LAT_LNG in fields) {
            addInput(form, TAG_LATITUDE, "Latitude", DECIMAL)
            addInput(form, TAG_LONGITUDE, "Longitude", DECIMAL)
        }
        if (Place.Field.ADDRESS_COMPONENTS in fields) {
            addInput(form, TAG_CITY, "City", InputType.TYPE_CLASS_TEXT)
            addInput(form, TAG_POSTAL_CODE, "PIN code", InputType.TYPE_CLASS_NUMBER)
        }

        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(Button(this).apply {
            text = "Cancel"
            tag = TAG_CANCEL
            setOnClickListener { finish() }
        })
        buttons.addView(Button(this).apply {
            text = "Done"
            tag = TAG_DONE
            setOnClickListener { done() }
        })
        form.addView(buttons)

        setContentView(ScrollView(this).apply { addView(form) })
        // Until Done, the result stays RESULT_CANCELED, so Cancel and Back return no place.
        setResult(RESULT_CANCELED)
    }

    private fun addInput(form: LinearLayout, tag: String, hint: String, type: Int) {
        val input = EditText(this).apply {
            this.tag = tag
            this.hint = hint
            inputType = type
            isSingleLine = true
        }
        inputs[tag] = input
        form.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun text(tag: String): String = inputs[tag]?.text?.toString()?.trim().orEmpty()

    private fun done() {
        // Blank coordinates give a place without latLng; anything else must be a valid pair.
        var latLng: LatLng? = null
        val latText = text(TAG_LATITUDE)
        val lngText = text(TAG_LONGITUDE)
        if (latText.isNotEmpty() || lngText.isNotEmpty()) {
            val lat = latText.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lng = lngText.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            if (lat == null) inputs[TAG_LATITUDE]?.error = "A latitude from -90 to 90"
            if (lng == null) inputs[TAG_LONGITUDE]?.error = "A longitude from -180 to 180"
            if (lat == null || lng == null) return
            latLng = LatLng(lat, lng)
        }

        // Only a locality and a postal_code component can result, each dropped when blank, whereas
        // the SDK returns whatever components the service finds for the place.
        val components = if (Place.Field.ADDRESS_COMPONENTS in fields) {
            AddressComponents(
                listOfNotNull(
                    text(TAG_CITY).ifEmpty { null }?.let { AddressComponent(it, listOf("locality")) },
                    text(TAG_POSTAL_CODE).ifEmpty { null }?.let { AddressComponent(it, listOf("postal_code")) }
                )
            )
        } else {
            null
        }
        val place = Place(
            name = text(TAG_NAME).ifEmpty { null },
            address = text(TAG_ADDRESS).ifEmpty { null },
            latLng = latLng,
            addressComponents = components
        )
        setResult(RESULT_OK, Intent().putExtra(Autocomplete.EXTRA_PLACE, place.toBundle()))
        finish()
    }
}
