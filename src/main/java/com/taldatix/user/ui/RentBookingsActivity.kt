/*
 * Screen that lists the user's rent bookings and links to other screens. onCreate first checks the
 * saved session, and with no valid session it sends the user to OTP login before any view is
 * built. It then wires the header, the ribbon tabs and the bottom navigation, and starts one
 * Retrofit call for the bookings. The call's callback fills the shared adapter or shows a message
 * in tvEmpty. Tapping a row opens RentBookingDetailsActivity with the booking's fields as extras.
 * The cart badge is refreshed on creation and again on every resume.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.MyRentBookingsResponse
import com.taldatix.user.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RentBookingsActivity : AppCompatActivity() {

    private lateinit var txtCartBadge: TextView

    private lateinit var tabService: MaterialButton
    private lateinit var tabRent: MaterialButton
    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var adapter: RentBookingListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A blank token or a user id of 0 or less (the default when none is stored) counts as
        // logged out. Returning early skips setContentView, so none of the lateinit views are
        // assigned on that path.
        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)

        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_rent_bookings)
        supportActionBar?.hide()

        // Bottom navigation root (for padding changes on insets)
        val bottomNavRoot = findViewById<View>(R.id.bottomNavRoot)

        // Save base padding from XML once
        val baseBottomPadding = bottomNavRoot.paddingBottom

        // Apply insets without destroying existing padding
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavRoot) { v, insets ->
            val sysBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )

            // Bottom padding is rebuilt from the saved XML value each time, not from the current
            // padding, so repeated inset passes don't pile up. For example, a base of 8px and a
            // 48px system bar give 56px every time.
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                baseBottomPadding + sysBars.bottom
            )

            // The insets are returned unconsumed, so views below this one still receive them.
            insets
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.btnNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        findViewById<ImageView>(R.id.btnCart).setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }

        // The badge view has to be assigned before updateCartBadge runs. onResume calls
        // updateCartBadge again to pick up changes made in CartActivity.
        txtCartBadge = findViewById(R.id.txtCartBadge)
        updateCartBadge()

        tabService = findViewById(R.id.tabService)
        tabRent = findViewById(R.id.tabRent)
        rv = findViewById(R.id.rvRentBookings)
        tvEmpty = findViewById(R.id.tvEmptyRentBookings)
        progress = findViewById(R.id.rentBookingsProgress)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        rv.layoutManager = LinearLayoutManager(this)

        // The adapter starts empty until the network call returns. Each click copies the row's
        // fields into extras, and a null day count or amount is sent as 0 or 0.0.
        adapter = RentBookingListAdapter(emptyList()) { item ->
            startActivity(
                Intent(this, RentBookingDetailsActivity::class.java).apply {
                    putExtra("rent_booking_id", item.id)
                    putExtra("rent_item_name", item.item_name)
                    putExtra("rent_start_date", item.start_date)
                    putExtra("rent_end_date", item.end_date)
                    putExtra("rent_total_days", item.total_days ?: 0)
                    putExtra("rent_total_amount", item.total_amount ?: 0.0)
                    putExtra("rent_status", item.status)
                    putExtra("rent_created_at", item.created_at)
                }
            )
        }

        rv.adapter = adapter

        // Ribbon tabs
        tabService.setOnClickListener {
            // Switching to service bookings finishes this screen, so the two tab screens replace
            // each other instead of stacking.
            startActivity(Intent(this, BookingsActivity::class.java))
            finish()
        }

        // This screen already is the Rent tab, so tapping it does nothing.
        tabRent.setOnClickListener { }

        highlightSelectedTab()

        // Bottom nav
        navHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

        navBookings.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
            finish()
        }

        navRent.setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java))
            finish()
        }

        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
        }

        loadRentBookings(userId)
    }

    override fun onResume() {
        super.onResume()
        updateCartBadge()
    }

    private fun updateCartBadge() {
        val count = CartManager.getTotalQty(this)
        // The badge is hidden entirely when the cart is empty, rather than showing "0".
        if (count > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = count.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    /**
     * Both tabs stay enabled, and the selection is shown only by colour: Rent is filled with
     * mf_primary and Service is transparent with mf_primary text.
     */
    private fun highlightSelectedTab() {
        tabService.isEnabled = true
        tabRent.isEnabled = true

        tabRent.setBackgroundColor(getColor(R.color.mf_primary))
        tabRent.setTextColor(getColor(R.color.white))

        tabService.setBackgroundColor(getColor(android.R.color.transparent))
        tabService.setTextColor(getColor(R.color.mf_primary))
    }

    /**
     * Shows the spinner and hides any earlier message before the request. Retrofit on Android
     * delivers these callbacks on the main thread, which is why they can touch views directly.
     */
    private fun loadRentBookings(userId: Int) {
        progress.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        RetrofitClient.api.getMyRentBookings(userId)
            .enqueue(object : Callback<MyRentBookingsResponse> {

                override fun onResponse(
                    call: Call<MyRentBookingsResponse>,
                    response: Response<MyRentBookingsResponse>
                ) {
                    progress.visibility = View.GONE
                    val body = response.body()
                    val bookings = body?.bookings ?: emptyList()

                    // A non-2xx reply, a missing body or success == false all show the server
                    // message, or a fallback text. Rows already in the adapter are left as they
                    // are.
                    if (!response.isSuccessful || body == null || !body.success) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = body?.message ?: "Unable to load rent bookings"
                        return
                    }

                    // A successful but empty reply clears the list and shows the empty-state text.
                    if (bookings.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "No rent bookings yet"
                        adapter.update(emptyList())
                        return
                    }

                    adapter.update(bookings)
                }

                // A transport failure such as no connection or a timeout only shows a generic
                // message. The list is not changed and nothing retries.
                override fun onFailure(call: Call<MyRentBookingsResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Network error"
                }
            })
    }
}
