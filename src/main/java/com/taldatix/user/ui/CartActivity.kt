/*
 * Shows the cart for a signed-in user. On create it sends anyone without a stored token and a
 * positive user id to OTP login. Otherwise it lists CartManager's items in a RecyclerView and
 * fills a price summary and a badge count. Totals always come from CartManager rather than from
 * the local item list, so updateSummary and updateCartBadge run again from the adapter's callback,
 * and onResume refreshes only the badge. The navigation buttons either leave through finish() or
 * start another screen, and the bottom-nav ones do both.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.ui.adapter.CartItemAdapter

class CartActivity : AppCompatActivity() {

    private lateinit var txtCartBadge: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🔐 Guard: only logged-in users
        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)

        // Returning before setContentView leaves txtCartBadge uninitialized. That does no harm
        // here, because an activity finished inside onCreate goes straight to destruction and
        // never reaches onResume.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_cart)

        supportActionBar?.hide()

        // 🔥 Handle bottom inset
        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // Captured once, outside the listener, so each inset dispatch adds the system-bar height
        // to the layout's own padding and not to an already padded value. For example, a base of 8
        // px plus a 48 px bar gives 56 px every time, not 56 and then 104.
        val baseBottomNav = bottomNav.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                baseBottomNav + sys.bottom
            )
            insets
        }

        // ================== UI ================== //

        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val btnBack = findViewById<View>(R.id.btnBack)
        // Typed nullable and used with ?. below, so the layout may leave out the notification and
        // cart icons without crashing.
        val btnNotifications = findViewById<ImageView?>(R.id.btnNotifications)
        val btnCart = findViewById<ImageView?>(R.id.btnCart)
        txtCartBadge = findViewById(R.id.txtCartBadge)

        val rvCart = findViewById<RecyclerView>(R.id.rvCartItems)
        val txtEmpty = findViewById<TextView>(R.id.txtEmptyCart)
        val btnBrowse = findViewById<Button>(R.id.btnBrowseServices)
        val layoutSummary = findViewById<LinearLayout>(R.id.layoutSummary)
        val txtSubtotal = findViewById<TextView>(R.id.txtSubtotal)
        val txtSavings = findViewById<TextView>(R.id.txtCartSavings)
        val txtTax = findViewById<TextView>(R.id.txtCartTax)
        val txtTotal = findViewById<TextView>(R.id.txtCartTotal)
        val btnProceed = findViewById<Button>(R.id.btnProceedBooking)

        // Bottom nav
        val navHome = findViewById<TextView>(R.id.navHome)
        val navBookings = findViewById<TextView>(R.id.navBookings)
        val navRent = findViewById<TextView>(R.id.navRent)
        val navProfile = findViewById<TextView>(R.id.navProfile)

        // ================== DATA SETUP ================== //

        rvCart.layoutManager = LinearLayoutManager(this)

        // The adapter gets a mutable copy; the summary and the badge never read this list, only
        // CartManager.
        val items = CartManager.getItems(this).toMutableList()

        // Whenever the adapter invokes this callback, the summary and badge are recomputed from
        // CartManager so they match its current totals.
        val adapter = CartItemAdapter(items) {
            updateSummary(txtTitle, txtEmpty, btnBrowse, layoutSummary, txtSubtotal, txtSavings, txtTax, txtTotal)
            updateCartBadge()
        }

        rvCart.adapter = adapter

        // First fill, done before any adapter callback has run.
        updateSummary(txtTitle, txtEmpty, btnBrowse, layoutSummary, txtSubtotal, txtSavings, txtTax, txtTotal)
        updateCartBadge()

        btnProceed.setOnClickListener {
            val intent = Intent(this, AddressSlotActivity::class.java)
            // The amount is read from CartManager at click time, so changes made on this screen
            // are included.
            intent.putExtra("EXTRA_TOTAL_AMOUNT", CartManager.getTotalAmount(this))
            startActivity(intent)
        }

        // ================== CLICKS ================== //

        btnBack.setOnClickListener { finish() }

        btnNotifications?.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        btnCart?.setOnClickListener {
            // current page
        }

        // This button is shown only in the empty state; finish() returns to whichever screen
        // opened the cart.
        btnBrowse.setOnClickListener {
            finish()
        }

        // Bottom navigation
        navHome.setOnClickListener {
            // Each bottom-nav target is started and this screen finished, so the cart does not
            // stay on the back stack behind it.
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

        navBookings.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
            finish()
        }

        navRent.setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java)).also {
                finish()
            }
        }

        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the badge is refreshed on return; the list and summary keep what they showed until
        // the adapter callback fires.
        updateCartBadge()
    }

    private fun updateCartBadge() {
        val qty = CartManager.getTotalQty(this)
        // Zero or a negative count hides the badge; a quantity of 3 shows "3".
        if (qty > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = qty.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    /**
     * The views are passed in as parameters because only the badge view is kept as a field.
     */
    private fun updateSummary(
        txtTitle: TextView,
        txtEmpty: TextView,
        btnBrowse: Button,
        layoutSummary: LinearLayout,
        txtSubtotal: TextView,
        txtSavings: TextView,
        txtTax: TextView,
        txtTotal: TextView
    ) {
        val total = CartManager.getTotalAmount(this)
        val qty = CartManager.getTotalQty(this)

        // Either figure being non-positive counts as empty, so a cart with items but a zero total
        // shows the empty state.
        if (qty <= 0 || total <= 0.0) {
            txtEmpty.visibility = View.VISIBLE
            btnBrowse.visibility = View.VISIBLE
            layoutSummary.visibility = View.GONE

            txtTitle.text = "Cart"
        } else {
            txtEmpty.visibility = View.GONE
            btnBrowse.visibility = View.GONE
            layoutSummary.visibility = View.VISIBLE

            val subtotal = total

            // 🔥 10% savings, no tax
            val savings = subtotal * 0.10
            // Worked example: a total of 1200 gives savings 120, tax 0 and a shown total of 1080.
            val tax = 0.0
            val totalWithTax = subtotal - savings + tax

            // %.0f rounds to whole rupees, so savings of 123.45 show as 123, and it formats with
            // the device's default locale.
            txtSubtotal.text = "₹" + String.format("%.0f", subtotal)
            txtSavings.text = "-₹" + String.format("%.0f", savings)
            txtTax.text = "₹" + String.format("%.0f", tax)
            txtTotal.text = "₹" + String.format("%.0f", totalWithTax)

            // A quantity of 1 gives "Cart (1 item)", and 3 gives "Cart (3 items)".
            txtTitle.text = "Cart (${qty} item${if (qty == 1) "" else "s"})"
        }
    }
}
