/*
 * Resolves the device's last known location into a display name and a zone before moving to
 * HomeActivity. On create it starts fetching at once if fine or coarse location is already
 * granted. Otherwise it shows an allow button whose click goes through the registered permission
 * launcher. startFetching reads the fused provider's last location on a new thread,
 * reverse-geocodes it into a place name and a city label, then asks the backend for the zone; each
 * result is written to shared preferences only when present. No failure is shown to the user: a
 * denied permission, a missing location, a geocoder exception or a failed request all still lead
 * to Home.
 */
package com.taldatix.user.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.ZoneDetectResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * This screen asks for location permission, stores a display name and zone in taldatix_prefs,
 * and every path ends in openHome.
 */
class FetchLocationActivity : AppCompatActivity() {

    private lateinit var btnAllow: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView

    /**
     * Registered as a property initializer, while the activity is being constructed, because the
     * Activity Result API requires registration before the activity starts. Either permission
     * being granted is enough to fetch; denying both skips location entirely.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val fine = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarse = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true

            if (fine || coarse) {
                startFetching()
            } else {
                openHome()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fetch_location)
        supportActionBar?.hide()

        btnAllow = findViewById(R.id.btnAllowLocation)
        progress = findViewById(R.id.progress)
        txtTitle = findViewById(R.id.txtTitle)
        txtSubtitle = findViewById(R.id.txtSubtitle)

        btnAllow.setOnClickListener {
            requestLocationPermission()
        }

        // On a first visit the button waits for the user, and a later grant comes back through the
        // launcher callback.
        if (hasLocationPermission()) {
            startFetching()
        } else {
            showNeedPermission()
        }
    }

    /**
     * Coarse alone is enough, which matches the launcher's rule, since the fused provider's last
     * location works with either permission.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * The two UI states toggle the button and the progress bar in opposite ways. This one is
     * reached only from onCreate, so a denial sends the user Home rather than back to this state.
     */
    private fun showNeedPermission() {
        progress.visibility = View.GONE
        btnAllow.visibility = View.VISIBLE
        txtTitle.text = "Enable location"
        txtSubtitle.text = "We need your location to show services near you."
    }

    private fun showFetching() {
        btnAllow.visibility = View.GONE
        progress.visibility = View.VISIBLE
        txtTitle.text = "Fetching your location..."
        txtSubtitle.text = "Please wait a moment"
    }

    private fun startFetching() {
        showFetching()
        // The failure listener below is added without an executor, so it runs on the main thread
        // and can call openHome directly, unlike the success path.
        val client = LocationServices.getFusedLocationProviderClient(this)

        // The success listener runs on a thread of its own, since the geocode below blocks until it
        // returns; the zone answer comes back on the main thread.
        client.lastLocation
            .addOnSuccessListener({ Thread(it).start() }) { loc ->
                if (loc == null) {
                    // openHome starts an activity, so it is posted to the UI thread from this
                    // worker thread.
                    runOnUiThread { openHome() }
                    return@addOnSuccessListener
                }

                // 1) Reverse geocode for human-friendly name
                try {
                    // The lookup below blocks and can throw, for instance an IOException when the
                    // geocoding service is unreachable; the catch lets the zone request run
                    // regardless.
                    val geocoder = Geocoder(this, Locale.getDefault())
                    val addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1)

                    if (!addresses.isNullOrEmpty()) {
                        // Only the first match is used. If the list is empty nothing is written,
                        // and any names saved earlier stay as they were.
                        val addr: Address = addresses[0]

                        // Order of preference: subLocality > locality > subAdminArea > featureName
                        val friendlyName = when {
                            !addr.subLocality.isNullOrBlank() -> addr.subLocality
                            !addr.locality.isNullOrBlank() -> addr.locality
                            !addr.subAdminArea.isNullOrBlank() -> addr.subAdminArea
                            else -> addr.featureName
                        }

                        // Joins locality and adminArea with a comma only when both exist; with
                        // neither, an empty string is saved.
                        val cityLabel = buildString {
                            if (!addr.locality.isNullOrBlank()) {
                                append(addr.locality)
                            }
                            if (!addr.adminArea.isNullOrBlank()) {
                                if (isNotEmpty()) append(", ")
                                append(addr.adminArea)
                            }
                        }

                        // apply() updates the in-memory values at once and writes to disk in the
                        // background, so it does not block this thread.
                        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
                        prefs.edit()
                            .putString("display_location_name", friendlyName)
                            .putString("display_location_city", cityLabel)
                            .apply()
                    }
                } catch (_: Exception) {
                    // ignore; we'll still open Home even if geocoder fails
                }

                // 2) Ask backend for the zone, saved as "zone_id"
                RetrofitClient.api.getZoneByLocation(loc.latitude, loc.longitude)
                    .enqueue(object : Callback<ZoneDetectResponse> {
                        override fun onResponse(
                            call: Call<ZoneDetectResponse>,
                            response: Response<ZoneDetectResponse>
                        ) {
                            val body = response.body()
                            // Zone keys are written only for a successful body with a non-null id;
                            // otherwise any zone saved earlier is kept. A non-2xx response has a
                            // null body, lands here as well, and then goes Home.
                            if (body?.success == true && body.zone_id != null) {
                                val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
                                prefs.edit()
                                    .putInt("zone_id", body.zone_id)
                                    .putString("zone_name", body.zone_name)
                                    .putString("zone_city", body.city)
                                    .apply()
                            }
                            // No Toast here; just move to Home
                            openHome()
                        }

                        // Covers network errors and other exceptions raised by the call; any zone
                        // already stored is left as it is.
                        override fun onFailure(call: Call<ZoneDetectResponse>, t: Throwable) {
                            // Still open Home even if zone lookup fails
                            openHome()
                        }
                    })
            }
            .addOnFailureListener {
                // No Toast; just go Home
                openHome()
            }
    }

    /**
     * Finishing after starting Home means that pressing back from Home does not return to this
     * screen.
     */
    fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
