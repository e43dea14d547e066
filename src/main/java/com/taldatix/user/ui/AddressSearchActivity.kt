/*
 * Lets the user choose an address either from the Google Places autocomplete overlay or from the
 * device's last known location, then opens AddressDetailsActivity with it and closes itself.
 * onCreate sets up Places with the key from resources. It also connects the search field to
 * openPlaceSearch and the current-location button to a fused-location lookup followed by reverse
 * geocoding. The autocomplete pick comes back through onActivityResult, matched by
 * placePickerRequestCode. Both paths copy this activity's own incoming extras into the new intent,
 * then add name, address and coordinates under the same extra keys.
 */
package com.taldatix.user.ui

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.location.LocationServices
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.taldatix.user.R

import java.util.Locale

class AddressSearchActivity : AppCompatActivity() {

    /**
     * Only its identity matters: onActivityResult uses it to recognise the autocomplete result
     * among any other results this activity receives.
     */
    private val placePickerRequestCode = 9101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_search)
        supportActionBar?.hide()

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }

        val etSearch = findViewById<EditText>(R.id.etSearch)
        val btnUseCurrent = findViewById<View>(R.id.btnUseCurrent)
        val tvStatus = findViewById<TextView>(R.id.tvStatus)

        // Any failure while reading the key or initializing is swallowed here; openPlaceSearch
        // then reports the problem with a toast if the autocomplete builder throws.
        try {
            val apiKey = getString(R.string.google_maps_key)
            // The isInitialized check means a recreated activity, for example after rotation, does
            // not initialize Places a second time.
            if (apiKey.isNotBlank() && !Places.isInitialized()) {
                Places.initialize(applicationContext, apiKey)
            }
        } catch (_: Throwable) {}

        // The field works as a tap target that opens the overlay; nothing typed into it is read
        // anywhere in this code.
        etSearch.setOnClickListener { openPlaceSearch() }

        btnUseCurrent.setOnClickListener {
            tvStatus.text = "Getting current location..."
            val client = LocationServices.getFusedLocationProviderClient(this)
            // Asking for lastLocation without location permission throws SecurityException, which
            // the catch below turns into a status message.
            try {
                // The success listener runs on a thread of its own, since reverse geocoding blocks until
                // it returns; the screen is updated back on the main thread.
                client.lastLocation
                    .addOnSuccessListener({ Thread(it).start() }) { loc ->
                        if (loc == null) {
                            // The success listener runs on its own thread, so every view change
                            // has to be posted back to the UI thread.
                            runOnUiThread { tvStatus.text = "Unable to get current location" }
                            return@addOnSuccessListener
                        }
                        val lat = loc.latitude
                        val lng = loc.longitude
                        val addr = try {
                            val geocoder = Geocoder(this, Locale.getDefault())
                            // Asks for at most one match and takes its first address line; it
                            // yields null when there is no match or the geocoder throws, and the
                            // address extra is then sent as an empty string.
                            geocoder.getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
                        } catch (_: Throwable) { null }

                        runOnUiThread {
                            startActivity(
                                Intent(this, AddressDetailsActivity::class.java).apply {
                                    // Copies whatever extras the caller started this screen with,
                                    // so the details screen receives them along with the place
                                    // data.
                                    putExtras(this@AddressSearchActivity.intent)
                                    putExtra("EXTRA_PLACE_NAME", "Current location")
                                    putExtra("EXTRA_PLACE_ADDRESS", addr ?: "")
                                    putExtra("EXTRA_LAT", lat)
                                    putExtra("EXTRA_LNG", lng)
                                }
                            )
                            // Finishing here means pressing back on the details screen skips over
                            // this search screen.
                            finish()
                        }
                    }
                    .addOnFailureListener {
                        // With no executor given, this listener runs on the main thread, so the
                        // view can be updated directly.
                        tvStatus.text = "Unable to get current location"
                    }
            } catch (_: SecurityException) {
                tvStatus.text = "Location permission required"
            }
        }
    }

    private fun openPlaceSearch() {
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)
        try {
            val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(this)
            startActivityForResult(intent, placePickerRequestCode)
        } catch (_: Throwable) {
            Toast.makeText(this, "Google Places not configured", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Suppresses the warnings for the deprecated startActivityForResult and onActivityResult pair
     * used here.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result, an error result or a different request code is ignored, and the
        // screen stays open.
        if (requestCode == placePickerRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val place = Autocomplete.getPlaceFromIntent(data)

            val latLng = place.latLng
            // LAT_LNG is requested, but the place can still come back without it; in that case
            // nothing is forwarded and the screen stays open.
            if (latLng == null) {
                Toast.makeText(this, "Location not available", Toast.LENGTH_SHORT).show()
                return
            }

            // Go to details activity
            startActivity(
                Intent(this, AddressDetailsActivity::class.java).apply {
                    putExtras(this@AddressSearchActivity.intent)
                    putExtra("EXTRA_PLACE_NAME", place.name ?: "")
                    putExtra("EXTRA_PLACE_ADDRESS", place.address ?: "")
                    putExtra("EXTRA_LAT", latLng.latitude)
                    putExtra("EXTRA_LNG", latLng.longitude)
                }
            )
            finish()
        }
    }
}
