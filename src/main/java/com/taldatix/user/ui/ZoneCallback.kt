/*
 * Stores the zone from a successful zone-detect reply in SharedPreferences, then asks HomeActivity
 * to reload its home data.
 */
package com.taldatix.user.ui

import android.content.SharedPreferences
import com.taldatix.user.network.ZoneDetectResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ZoneCallback(
    private val prefs: SharedPreferences,
    private val homeActivity: HomeActivity
) : Callback<ZoneDetectResponse> {

    override fun onResponse(call: Call<ZoneDetectResponse>, response: Response<ZoneDetectResponse>) {
        val body = response.body()
        // Without success or a zone_id, nothing is stored and the home data is not reloaded.
        if (body?.success == true && body.zone_id != null) {
            prefs.edit()
                .putInt("zone_id", body.zone_id)
                .putString("zone_name", body.zone_name)
                .putString("zone_city", body.city)
                .apply()
            // apply() updates the in-memory preferences at once, so reads made during this reload
            // already see the new zone values.
            homeActivity.loadHomeData()
        }
    }

    override fun onFailure(call: Call<ZoneDetectResponse>, t: Throwable) {}
}
