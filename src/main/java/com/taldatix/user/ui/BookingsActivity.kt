/*
 * Shows the signed-in user's service bookings in a list loaded from the server. onCreate checks
 * the stored token and user id, and sends the user to login if either is missing. Otherwise it
 * binds the views, sets up the list adapter and navigation, highlights the current tab, and calls
 * loadBookings. loadBookings fetches the bookings in the background and then fills the adapter, or
 * shows a message in the empty-state text. The cart badge is read from CartManager when the screen
 * is created and again on every onResume.
 */
package com.taldatix.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.MyBookingsResponse
import com.taldatix.user.network.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingsActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var txtCartBadge: TextView
    private lateinit var adapter: BookingListAdapter
    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView
    private lateinit var tabService: MaterialButton
    private lateinit var tabRent: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)

        // Both a non-blank token and a positive user id are required, and a missing id reads as 0,
        // so it fails this check. finish() followed by return stops before setContentView, so none
        // of the lateinit views are assigned on this path.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_bookings)
        supportActionBar?.hide()

        val bottomNavRoot = findViewById<View>(R.id.bottomNavRoot)
        // The padding is read once, before the listener exists, so each inset pass adds the bar
        // height to the layout's own value instead of stacking. With 8 padding and a 24 bar, every
        // pass sets 32, never 56.
        val initialBottomPadding = bottomNavRoot.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavRoot) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, initialBottomPadding + bars.bottom)
            insets
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btnNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        findViewById<ImageView>(R.id.btnCart).setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }
        txtCartBadge = findViewById(R.id.txtCartBadge)
        // This call must come after txtCartBadge is assigned, because reading an unassigned
        // lateinit property throws.
        updateCartBadge()

        rv = findViewById(R.id.rvBookings)
        tvEmpty = findViewById(R.id.tvEmptyBookings)
        progress = findViewById(R.id.bookingsProgress)
        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)
        tabService = findViewById(R.id.tabService)
        tabRent = findViewById(R.id.tabRent)

        rv.layoutManager = LinearLayoutManager(this)
        // The adapter starts with no rows and is filled later by loadBookings. A row tap passes
        // the booking id and code to the status screen, and a null code is sent as an empty
        // string.
        adapter = BookingListAdapter(emptyList()) { booking ->
            val intent = Intent(this, BookingStatusActivity::class.java)
            intent.putExtra("EXTRA_BOOKING_ID", booking.id)
            intent.putExtra("EXTRA_BOOKING_CODE", booking.booking_code ?: "")
            startActivity(intent)
        }
        rv.adapter = adapter

        // Each bottom-nav target starts its screen and finishes this one, so the screens replace
        // each other instead of piling up on the back stack.
        navHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        navBookings.setOnClickListener { /* already here */ }
        navRent.setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java))
            finish()
        }
        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
        }
        tabService.setOnClickListener { /* already on service bookings */ }
        // The rent tab is a separate screen, so switching tabs also finishes this one.
        tabRent.setOnClickListener {
            startActivity(Intent(this, RentBookingsActivity::class.java))
            finish()
        }
        highlightSelectedTab()
        // This runs last, after the adapter and empty view are bound, because the callbacks write
        // to both.
        loadBookings(userId)
    }

    override fun onResume() {
        super.onResume()
        updateCartBadge()
    }

    /**
     * Any count of 0 or less hides the badge. A positive count is shown as the plain number, so 3
     * becomes "3".
     */
    private fun updateCartBadge() {
        val count = CartManager.getTotalQty(this)
        if (count > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = count.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    /**
     * Every color here is fixed. The Bookings nav item and the Service tab always look selected,
     * and the other items look muted or transparent.
     */
    private fun highlightSelectedTab() {
        navHome.setTextColor(getColor(R.color.mf_muted))
        navBookings.setTextColor(getColor(R.color.mf_primary))
        navRent.setTextColor(getColor(R.color.mf_muted))
        navProfile.setTextColor(getColor(R.color.mf_muted))

        tabService.isEnabled = true
        tabRent.isEnabled = true
        tabService.setBackgroundColor(getColor(R.color.mf_primary))
        tabService.setTextColor(getColor(R.color.white))
        tabRent.setBackgroundColor(getColor(android.R.color.transparent))
        tabRent.setTextColor(getColor(R.color.mf_primary))
    }

    /**
     * The spinner is shown and the old message is hidden before the request starts. enqueue
     * returns at once, and one of the two callbacks later restores the views.
     */
    private fun loadBookings(userId: Int) {
        progress.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        RetrofitClient.api.getMyBookings(userId).enqueue(object : Callback<MyBookingsResponse> {
            override fun onResponse(
                call: Call<MyBookingsResponse>,
                response: Response<MyBookingsResponse>
            ) {
                progress.visibility = View.GONE
                val body = response.body()
                val bookings = body?.bookings ?: emptyList()

                // An HTTP error, a missing body or a false success flag all show the server's
                // message or a fallback text. The adapter keeps whatever rows it already had.
                if (!response.isSuccessful || body == null || !body.success) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = body?.message ?: "Unable to load bookings"
                    return
                }

                // A successful but empty result shows the empty text and clears the list.
                if (bookings.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "No bookings yet"
                    adapter.update(emptyList())
                } else {
                    adapter.update(bookings)
                }
            }

            // A transport failure shows the message both inline and as a toast, and it leaves the
            // list unchanged.
            override fun onFailure(call: Call<MyBookingsResponse>, t: Throwable) {
                progress.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Network error"
                Toast.makeText(this@BookingsActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
