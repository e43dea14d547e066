/*
 * Lets a signed-in user turn a picked place into a saved delivery address, then moves on to slot
 * selection. The place name, address and coordinates arrive as intent extras, and the map reads
 * the same coordinates to place a marker. On save, a background thread reverse-geocodes the city
 * and postal code and then enqueues the add-address request. A successful reply opens
 * AddressSlotActivity with the incoming extras plus the new address id. A failed reply or network
 * error re-enables the button so the user can retry.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.network.AddAddressRequest
import com.taldatix.user.network.AddAddressResponse
import com.taldatix.user.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class AddressDetailsActivity : AppCompatActivity(), OnMapReadyCallback {

    private var googleMap: GoogleMap? = null
    /**
     * Coordinates of the picked place, set from the intent in onCreate before the map is
     * requested; 0.0 for both means no location was passed.
     */
    private var lat: Double = 0.0
    private var lng: Double = 0.0
    /**
     * Removed before a new marker is added, so repeated onMapReady calls never leave two markers.
     */
    private var marker: Marker? = null

    /**
     * Intent extra keys this screen reads; callers put the place name, address and lat/lng under
     * them.
     */
    companion object {
        const val EXTRA_PLACE_NAME = "EXTRA_PLACE_NAME"
        const val EXTRA_PLACE_ADDRESS = "EXTRA_PLACE_ADDRESS"
        const val EXTRA_LAT = "EXTRA_LAT"
        const val EXTRA_LNG = "EXTRA_LNG"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Auth Guard
        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)
        // A missing or blank token, or a user id of 0 or below (getInt's default when absent),
        // sends the user to OTP login before any layout is set.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_address_details)

        supportActionBar?.hide()

        // Intent data
        val placeName = intent.getStringExtra(EXTRA_PLACE_NAME).orEmpty()
        val placeAddress = intent.getStringExtra(EXTRA_PLACE_ADDRESS).orEmpty()
        // Both coordinates default to 0.0 when the extra is missing, so the check below catches an
        // absent location.
        lat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
        lng = intent.getDoubleExtra(EXTRA_LNG, 0.0)
        if (lat == 0.0 && lng == 0.0) {
            Toast.makeText(this, "Location not available", Toast.LENGTH_SHORT).show()
            // Returning here skips getMapAsync, so onMapReady never runs with the 0,0 default.
            finish(); return
        }

        // Toolbar
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Views
        val tvPickedTitle = findViewById<TextView>(R.id.tvPickedTitle)
        val tvPickedAddress = findViewById<TextView>(R.id.tvPickedAddress)
        val etHouseFlat = findViewById<EditText>(R.id.etHouseFlat)
        val etLandmark = findViewById<EditText>(R.id.etLandmark)
        val rgLabel = findViewById<RadioGroup>(R.id.rgLabel)
        val etContact = findViewById<EditText>(R.id.etContact)
        val btnSaveProceed = findViewById<MaterialButton>(R.id.btnSaveProceed)

        tvPickedTitle.text = placeName
        tvPickedAddress.text = placeAddress
        // Home is preselected so a label is always checked.
        rgLabel.check(R.id.rbHome)

        // Map setup
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as? SupportMapFragment
        // With as?, a missing or differently typed fragment gives null, so no map loads but the
        // form still works.
        mapFragment?.getMapAsync(this)

        btnSaveProceed.setOnClickListener {
            // House/flat is the only required field; blank after trimming stops the save with a
            // toast.
            val houseText = etHouseFlat.text?.toString()?.trim().orEmpty()
            if (houseText.isBlank()) {
                Toast.makeText(this, "House/Flat number required", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Optional fields become null when blank, so the request gets null instead of an empty
            // string.
            val landmarkText = etLandmark.text?.toString()?.trim()?.ifBlank { null }
            val contactText = etContact.text?.toString()?.trim()?.ifBlank { null }
            // Example: with rbWork checked the label is "work"; any other id, including -1 when
            // nothing is checked, becomes "home".
            val addressType = when (rgLabel.checkedRadioButtonId) {
                R.id.rbWork -> "work"
                R.id.rbFriend -> "friend"
                R.id.rbOther -> "other"
                else -> "home"
            }

            // Disabled before the request so repeated taps cannot submit duplicates; both failure
            // paths below re-enable it.
            btnSaveProceed.isEnabled = false
            btnSaveProceed.text = "Saving..."
            // Geocoding blocks until the service answers, so it and the save run off the main thread;
            // the save's answer comes back on the main thread.
            Thread {
                // Derive minimal city + pincode, with placeholders when unknown
                var city = ""
                var pincode = ""
                // Geocoding is tried only when a text address exists; otherwise the placeholders
                // below apply directly.
                if (placeAddress.isNotBlank()) {
                    try {
                        val geocoder = Geocoder(this, Locale.getDefault())
                        // Blocks this thread until it returns; any error is swallowed and the
                        // placeholders apply.
                        val list = geocoder.getFromLocation(lat, lng, 1)
                        val address = list?.firstOrNull()
                        // Prefers locality, then the sub-admin area, then empty.
                        city = address?.locality ?: address?.subAdminArea ?: ""
                        pincode = address?.postalCode ?: ""
                    } catch (_: Throwable) {}
                }
                // City and pincode are never blank in the request: an empty geocoder result sends
                // "City" and "000000".
                if (city.isBlank()) city = "City"
                if (pincode.isBlank()) pincode = "000000"

                // enqueue only schedules the call, so this thread ends right after it; Retrofit
                // runs the request on its own executor.
                RetrofitClient.api.addUserAddress(
                    AddAddressRequest(
                        user_id = userId,
                        label = addressType,
                        house_no = houseText,
                        landmark = landmarkText,
                        address_line = placeAddress.ifBlank { placeName },
                        city = city,
                        pincode = pincode,
                        latitude = lat,
                        longitude = lng,
                        is_default = false,
                        contact_mobile = contactText
                    )
                ).enqueue(object : Callback<AddAddressResponse> {
                    override fun onResponse(
                        call: Call<AddAddressResponse>,
                        response: Response<AddAddressResponse>
                    ) {
                        val body = response.body()
                        if (response.isSuccessful && body?.success == true) {
                            // A missing address_id falls back to 0, which is still passed to the
                            // slot screen.
                            val newId = body.address_id ?: 0
                            startActivity(Intent(this@AddressDetailsActivity, AddressSlotActivity::class.java).apply {
                                // Copies every extra from this screen's intent, so the slot screen
                                // also gets the place name, address and coordinates.
                                putExtras(this@AddressDetailsActivity.intent)
                                putExtra("EXTRA_MODE_SLOT", true)
                                putExtra("EXTRA_ADDRESS_ID", newId)
                            })
                            // Finishes this activity and those below it in the task with the same
                            // affinity, so back from the slot screen does not return here.
                            finishAffinity()
                        } else {
                            btnSaveProceed.isEnabled = true
                            btnSaveProceed.text = "Save And Proceed to slot"
                            // Retrofit's body() is null for a non-2xx response, so such a reply
                            // shows "Unable to save"; otherwise a server message is shown if
                            // present.
                            Toast.makeText(this@AddressDetailsActivity, body?.message ?: "Unable to save", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Called for transport or conversion errors; the button is restored so the
                    // user can retry.
                    override fun onFailure(call: Call<AddAddressResponse>, t: Throwable) {
                        btnSaveProceed.isEnabled = true
                        btnSaveProceed.text = "Save And Proceed to slot"
                        Toast.makeText(this@AddressDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
                    }
                })
            }.start()
        }
    }

    /**
     * Runs when the map fragment finishes loading and uses the lat and lng set in onCreate; the
     * camera moves to zoom 16 with no animation.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        val position = LatLng(lat, lng)
        marker?.remove()
        marker = map.addMarker(MarkerOptions().position(position).title("Selected location"))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
        map.uiSettings.isZoomControlsEnabled = true
    }
}
