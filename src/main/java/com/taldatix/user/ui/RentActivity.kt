/*
 * Shows the list of rentable items fetched from the API and opens a checkout screen for the item
 * the user taps. onCreate binds the views, attaches the adapter with an empty list and starts
 * loadRentItems, whose asynchronous callback later fills the adapter and switches between the
 * progress bar, the list and the empty message. The cart badge reads CartManager in onCreate and
 * again in every onResume, so it reflects changes made on other screens. The bottom navigation
 * starts the chosen screen and finishes this one.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.RentItemDto
import com.taldatix.user.network.RentItemsResponse
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.ui.adapter.RentItemAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RentActivity : AppCompatActivity() {

    private val api = RetrofitClient.api

    private lateinit var txtCartBadge: TextView
    private lateinit var rvRentItems: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var adapter: RentItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rent)
        supportActionBar?.hide()

        // 🔥 Bottom nav safe padding for gesture/3-button navigation
        val bottomNav = findViewById<android.view.View>(R.id.bottomNavRoot)
        // Captures the layout's own bottom padding once, so each inset pass sets it to system bar
        // height plus this base instead of adding to padding it already enlarged.
        val baseBottomNav = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, sys.bottom + baseBottomNav)
            insets
        }

        findViewById<android.view.View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.btnNotifications)
            .setOnClickListener { startActivity(Intent(this, NotificationsActivity::class.java)) }

        findViewById<ImageView>(R.id.btnCart)
            .setOnClickListener { startActivity(Intent(this, CartActivity::class.java)) }

        txtCartBadge = findViewById(R.id.txtCartBadge)
        // txtCartBadge must be assigned before this call because updateCartBadge reads it.
        updateCartBadge()

        rvRentItems = findViewById(R.id.rvRentItems)
        progress = findViewById(R.id.rentProgress)
        tvEmpty = findViewById(R.id.tvEmptyRent)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        rvRentItems.layoutManager = LinearLayoutManager(this)
        // Starts empty so the RecyclerView has an adapter before the network reply arrives;
        // loadRentItems later replaces the contents through update.
        adapter = RentItemAdapter(emptyList()) { item ->
            openCheckout(item)
        }
        rvRentItems.adapter = adapter

        // Finishing after starting the target keeps these tab switches from stacking activities on
        // the back stack.
        navHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

        navBookings.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
            finish()
        }

        navRent.setOnClickListener { }

        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
        }

        loadRentItems()
    }

    override fun onResume() {
        super.onResume()
        updateCartBadge()
    }

    /**
     * Shows the total quantity only when positive: a total of 3 shows "3", while 0 hides the badge
     * entirely rather than showing "0".
     */
    private fun updateCartBadge() {
        val totalQty = CartManager.getTotalQty(this)
        if (totalQty > 0) {
            txtCartBadge.visibility = android.view.View.VISIBLE
            txtCartBadge.text = totalQty.toString()
        } else {
            txtCartBadge.visibility = android.view.View.GONE
        }
    }

    /**
     * Hides both the message and the list while the request runs, so only the progress bar is
     * visible until a callback decides what to show.
     */
    private fun loadRentItems() {
        tvEmpty.visibility = android.view.View.GONE
        progress.visibility = android.view.View.VISIBLE
        rvRentItems.visibility = android.view.View.GONE

        api.getRentItems().enqueue(object : Callback<RentItemsResponse> {
            override fun onResponse(
                call: Call<RentItemsResponse>,
                response: Response<RentItemsResponse>
            ) {
                progress.visibility = android.view.View.GONE
                val body = response.body()

                // A reply counts as usable only when success is true and items is non-null; a
                // non-2xx reply has a null body and falls to the else branch. An empty list still
                // makes the list visible and also shows the message.
                if (body?.success == true && body.items != null) {
                    adapter.update(body.items)
                    rvRentItems.visibility = android.view.View.VISIBLE
                    if (body.items.isEmpty()) {
                        tvEmpty.visibility = android.view.View.VISIBLE
                        tvEmpty.text = "No rent items found"
                    }
                } else {
                    tvEmpty.visibility = android.view.View.VISIBLE
                    tvEmpty.text = "No rent items found"
                }
            }

            // Called for network or conversion errors; the list stays hidden and the message plus
            // a toast replace it.
            override fun onFailure(call: Call<RentItemsResponse>, t: Throwable) {
                progress.visibility = android.view.View.GONE
                tvEmpty.visibility = android.view.View.VISIBLE
                tvEmpty.text = "Failed to load rent items"
                Toast.makeText(this@RentActivity, "Failed to load rent items", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Passes the item's fields as extras; the receiving screen must read these same keys. Missing
     * prices are sent as 0.0, so each price extra is always a Double.
     */
    private fun openCheckout(item: RentItemDto) {
        val intent = Intent(this, RentCheckoutActivity::class.java)
        intent.putExtra("EXTRA_RENT_ITEM_ID", item.id)
        intent.putExtra("EXTRA_RENT_ITEM_NAME", item.name)
        intent.putExtra("EXTRA_RENT_DAILY_PRICE", item.daily_price ?: 0.0)
        intent.putExtra("EXTRA_RENT_ONE_TIME_PRICE", item.one_time_price ?: 0.0)
        intent.putExtra("EXTRA_RENT_DEPOSIT", item.security_deposit ?: 0.0)
        startActivity(intent)
    }
}
