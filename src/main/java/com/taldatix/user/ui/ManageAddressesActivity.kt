/*
 * Shows the signed-in user's saved addresses in a list, lets one row be marked as selected, and
 * links to four main screens from a bottom bar. onCreate checks the stored session, builds the
 * views and adapter, then loadAddresses fetches the list once. Its callback keeps lastLoadedItems
 * and selectedAddressId in step with what the adapter shows. Edit and delete taps only show a
 * toast.
 */
package com.taldatix.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.UserAddressDto
import com.taldatix.user.network.UserAddressesResponse
import com.taldatix.user.ui.adapter.SavedAddressAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ManageAddressesActivity : AppCompatActivity() {
    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView
    private lateinit var adapter: SavedAddressAdapter
    /**
     * Null means nothing is selected yet; loadAddresses fills it from the default address only
     * while it is still null.
     */
    private var selectedAddressId: Int? = null
    /**
     * Kept so a selection tap can redraw the same rows with a new highlighted id; stays empty
     * until a successful load returns items.
     */
    private var lastLoadedItems: List<UserAddressDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)
        // A missing token or a user id of 0 or below sends the user to login and returns before
        // setContentView, so none of the lateinit views are ever touched.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_manage_addresses)
        supportActionBar?.hide()

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // Read once so each inset pass adds the system-bar inset to the layout's own padding, not
        // to the padding set by the previous pass.
        val basePadBottom = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.updatePadding(bottom = basePadBottom + bottomInset)
            insets
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        rv = findViewById(R.id.rvAddresses)
        tvEmpty = findViewById(R.id.tvEmptyAddresses)
        progress = findViewById(R.id.addressesProgress)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        rv.layoutManager = LinearLayoutManager(this)

        // Starts with no rows; the first lambda changes the selection and the other two only show
        // toasts.
        adapter = SavedAddressAdapter(
            emptyList(),
            selectedAddressId,
            { address ->
                selectedAddressId = address.id
                // Uses the adapter field, which is assigned before any row exists to be tapped.
                adapter.update(lastLoadedItems, selectedAddressId)
            },
            {
                Toast.makeText(this, "Edit address coming soon", Toast.LENGTH_SHORT).show()
            },
            {
                Toast.makeText(this, "Delete address coming soon", Toast.LENGTH_SHORT).show()
            }
        )
        rv.adapter = adapter

        // Each nav tap opens its screen and finishes this one, so this screen is not left on the
        // back stack.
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

        loadAddresses(userId)
    }

    private fun loadAddresses(userId: Int) {
        progress.visibility = android.view.View.VISIBLE
        tvEmpty.visibility = android.view.View.GONE

        // Retrofit on Android delivers these callbacks on the main thread, so they can update
        // views directly.
        RetrofitClient.api.getUserAddresses(userId).enqueue(object : Callback<UserAddressesResponse> {
            override fun onResponse(
                call: Call<UserAddressesResponse>,
                response: Response<UserAddressesResponse>
            ) {
                progress.visibility = android.view.View.GONE
                val body = response.body()
                val items = body?.addresses ?: emptyList()
                // A failed status, or success not exactly true, shows the server message or a
                // fallback and leaves the rows and lastLoadedItems as they were.
                if (!response.isSuccessful || body?.success != true) {
                    tvEmpty.visibility = android.view.View.VISIBLE
                    tvEmpty.text = body?.message ?: "Unable to load addresses"
                    return
                }

                // A successful but empty list clears both lastLoadedItems and the adapter rows.
                if (items.isEmpty()) {
                    tvEmpty.visibility = android.view.View.VISIBLE
                    tvEmpty.text = "No saved addresses"
                    lastLoadedItems = emptyList()
                    adapter.update(emptyList(), selectedAddressId)
                    return
                }

                lastLoadedItems = items
                // Preselect the default address unless the user already picked one
                val defaultId = items.firstOrNull { it.is_default == 1 }?.id
                if (selectedAddressId == null) selectedAddressId = defaultId
                adapter.update(items, selectedAddressId)
            }

            // A network failure shows the message both inline and as a toast and leaves the list
            // unchanged.
            override fun onFailure(call: Call<UserAddressesResponse>, t: Throwable) {
                progress.visibility = android.view.View.GONE
                tvEmpty.visibility = android.view.View.VISIBLE
                tvEmpty.text = "Network error"
                Toast.makeText(this@ManageAddressesActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
