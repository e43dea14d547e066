/*
 * Shows the signed-in user's profile screen, or sends the user to OTP login when the stored token
 * or user id is missing. It then labels the shared menu rows and wires each row, the header icons
 * and the bottom navigation to other screens. The cart badge is read from CartManager in onCreate
 * and again on every resume, so returning from the cart shows the current count. Logout clears the
 * same two preference keys the guard reads. Bottom-nav tabs finish this activity after launching
 * their target, while menu rows and header icons leave it on the back stack.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager

class ProfileActivity : AppCompatActivity() {

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var txtCartBadge: TextView

    private lateinit var menuMyBooking: View
    private lateinit var menuWallet: View
    private lateinit var menuMyRating: View
    private lateinit var menuManageAddresses: View
    private lateinit var menuSupport: View
    private lateinit var menuSettings: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        // A missing user_id reads as 0, which the check below treats as signed out, just like a
        // null or blank token.
        val userId = prefs.getInt("user_id", 0)

        // Returning before setContentView is needed because no views or lateinit fields exist yet;
        // calling finish() inside onCreate makes the framework skip onResume, so updateCartBadge
        // never runs on an unassigned badge.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_profile)
        supportActionBar?.hide()

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // The layout's own bottom padding is captured once so each insets pass sets base plus
        // system bar instead of adding to an already padded value; for example, 8px base and a
        // 48px navigation bar give 56px on every pass.
        val baseBottomNav = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottomNav + sys.bottom)
            insets
        }

        val tvUser = findViewById<TextView>(R.id.tvProfileUser)
        val btnLogout = findViewById<MaterialButton>(R.id.btnLogout)

        val btnNotifications = findViewById<ImageView>(R.id.btnNotifications)
        btnNotifications.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        val btnCart = findViewById<ImageView>(R.id.btnCart)
        btnCart.setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }
        // The badge field is lateinit and must be assigned before updateCartBadge reads it.
        txtCartBadge = findViewById(R.id.txtCartBadge)
        updateCartBadge()

        menuMyBooking = findViewById(R.id.menuMyBooking)
        menuWallet = findViewById(R.id.menuWallet)
        menuMyRating = findViewById(R.id.menuMyRating)
        menuManageAddresses = findViewById(R.id.menuManageAddresses)
        menuSupport = findViewById(R.id.menuSupport)
        menuSettings = findViewById(R.id.menuSettings)

        // Every menu row contains a child with the same id tvMenuTitle, so the lookup is scoped to
        // each row view to reach its own title.
        menuMyBooking.findViewById<TextView>(R.id.tvMenuTitle).text = "My booking"
        menuWallet.findViewById<TextView>(R.id.tvMenuTitle).text = "Wallet"
        menuMyRating.findViewById<TextView>(R.id.tvMenuTitle).text = "My rating"
        menuManageAddresses.findViewById<TextView>(R.id.tvMenuTitle).text = "Manage addresses"
        menuSupport.findViewById<TextView>(R.id.tvMenuTitle).text = "Support"
        menuSettings.findViewById<TextView>(R.id.tvMenuTitle).text = "Settings"

        tvUser.text = "User ID: $userId"

        btnLogout.setOnClickListener {
            // Removing both keys makes the guard in onCreate redirect to login the next time this
            // screen opens.
            prefs.edit().remove("auth_token").remove("user_id").apply()
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
        }

        menuMyBooking.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
        }

        menuWallet.setOnClickListener {
            startActivity(Intent(this, WalletActivity::class.java))
        }

        menuMyRating.setOnClickListener {
            startActivity(Intent(this, MyRatingActivity::class.java))
        }

        menuManageAddresses.setOnClickListener {
            startActivity(Intent(this, ManageAddressesActivity::class.java))
        }

        menuSupport.setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }

        menuSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // ---- Bottom nav ----
        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        // Each tab finishes this screen after starting its target, so switching tabs does not pile
        // profile screens onto the back stack.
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
            // already here
        }

        // Runs only after all four nav fields are assigned above, since it reads each of them.
        highlightSelectedTab()
    }

    override fun onResume() {
        super.onResume()
        updateCartBadge()
    }

    /**
     * The badge shows the total quantity when it is positive, e.g. 3 shows "3"; zero or less hides
     * it with GONE so it takes no space.
     */
    private fun updateCartBadge() {
        val qty = CartManager.getTotalQty(this)
        if (qty > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = qty.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    /**
     * The profile tab gets the primary color and the other three the muted one, applied to both
     * the label and its top icon.
     */
    private fun highlightSelectedTab() {
        val muted = getColor(R.color.mf_muted)
        val selected = getColor(R.color.mf_primary)

        navHome.setTextColor(muted)
        navBookings.setTextColor(muted)
        navRent.setTextColor(muted)
        navProfile.setTextColor(selected)

        setTopDrawableTint(navHome, muted)
        setTopDrawableTint(navBookings, muted)
        setTopDrawableTint(navRent, muted)
        setTopDrawableTint(navProfile, selected)
    }

    private fun setTopDrawableTint(tv: TextView, color: Int) {
        // Relative compound drawables are ordered start, top, end, bottom, so index 1 is the icon
        // above the label; with none set, the view is left as it is.
        val topDrawable = tv.compoundDrawablesRelative.getOrNull(1) ?: return
        // mutate() gives this drawable its own state, so the tint does not spread to other views
        // that share the same drawable resource.
        val wrapped = DrawableCompat.wrap(topDrawable.mutate())
        DrawableCompat.setTint(wrapped, color)

        // The start, end and bottom drawables are passed back unchanged so only the top slot is
        // replaced by the tinted copy.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            tv.compoundDrawablesRelative.getOrNull(0),
            wrapped,
            tv.compoundDrawablesRelative.getOrNull(2),
            tv.compoundDrawablesRelative.getOrNull(3)
        )
    }
}
