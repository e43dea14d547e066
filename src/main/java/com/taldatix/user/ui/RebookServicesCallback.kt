/*
 * Turns a past booking's service list into a new cart and opens CartActivity. Both callbacks hide
 * HomeActivity's progress bar first. An unsuccessful reply, a network failure or an empty list
 * only shows a toast and leaves the cart as it was.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.BookingServicesResponse
import com.taldatix.user.network.ServiceDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RebookServicesCallback(
    private val homeActivity: HomeActivity
) : Callback<BookingServicesResponse> {

    override fun onResponse(call: Call<BookingServicesResponse>, response: Response<BookingServicesResponse>) {
        homeActivity.progress.visibility = View.GONE
        val body = response.body()
        // This also catches a null body; after this check, body is non-null.
        if (!response.isSuccessful || body?.success != true) {
            Toast.makeText(homeActivity, body?.message ?: "Unable to rebook", Toast.LENGTH_SHORT).show()
            return
        }

        val items = body.items ?: emptyList()
        if (items.isEmpty()) {
            Toast.makeText(homeActivity, "No services found for rebooking", Toast.LENGTH_SHORT).show()
            return
        }

        // Runs only after items are known to be non-empty, so an empty reply never wipes the cart;
        // anything already in it is replaced.
        CartManager.clear(homeActivity)
        for (item in items) {
            val svc = ServiceDto(
                item.service_id,
                item.name,
                item.short_desc,
                item.base_price,
                item.approx_duration_min,
                item.thumb_image,
                null
            )
            // A quantity of 0 or below is added as 1, e.g. qty 0 gives 1 and qty 3 stays 3.
            CartManager.addItem(homeActivity, svc, if (item.qty > 0) item.qty else 1)
        }

        homeActivity.startActivity(Intent(homeActivity, CartActivity::class.java))
    }

    override fun onFailure(call: Call<BookingServicesResponse>, t: Throwable) {
        homeActivity.progress.visibility = View.GONE
        Toast.makeText(homeActivity, "Network error", Toast.LENGTH_SHORT).show()
    }
}
