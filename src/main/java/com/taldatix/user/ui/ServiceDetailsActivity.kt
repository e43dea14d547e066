/*
 * Shows the details of one service, fetched by id from the API, and lets the user add it to the
 * cart and change its quantity. onCreate reads the id from the launching intent, binds views and
 * navigation, then calls loadDetails. The callback from loadDetails fills the text, cover image,
 * rating summary, star bars and reviews, caches rate cards and parts for the bottom sheet, and
 * wires the cart buttons. The cart badge and the add/quantity controls are re-read from
 * CartManager at creation, on every resume and after each cart change, so edits made on other
 * screens show on return. currentService stays null until a successful response, and until then
 * only the add button is visible.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.PartDto
import com.taldatix.user.network.RateCardDto
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.ServiceDetailsResponse
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.ui.adapter.PartsAdapter
import com.taldatix.user.ui.adapter.RateCardAdapter
import com.taldatix.user.ui.adapter.ReviewListAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceDetailsActivity : AppCompatActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var imgCover: ImageView
    private lateinit var txtName: TextView
    private lateinit var txtPrice: TextView
    private lateinit var txtDuration: TextView
    private lateinit var txtDesc: TextView

    /**
     * Rating widgets: each barN view is sized by layout weight to its share of all ratings, and
     * each txtN shows the raw count for that star level.
     */
    private lateinit var txtRatingSummary: TextView
    private lateinit var bar5: View
    private lateinit var bar4: View
    private lateinit var bar3: View
    private lateinit var bar2: View
    private lateinit var bar1: View
    private lateinit var txt5: TextView
    private lateinit var txt4: TextView
    private lateinit var txt3: TextView
    private lateinit var txt2: TextView
    private lateinit var txt1: TextView

    private lateinit var rvReviews: RecyclerView
    private lateinit var reviewAdapter: ReviewListAdapter

    private lateinit var btnAdd: MaterialButton
    private lateinit var layoutQtyControl: LinearLayout
    private lateinit var btnQtyMinus: MaterialButton
    private lateinit var btnQtyPlus: MaterialButton
    private lateinit var txtQty: TextView
    private lateinit var btnViewRateCard: MaterialButton

    private lateinit var btnNotifications: ImageView

    private lateinit var btnCart: ImageView
    private lateinit var txtCartBadge: TextView

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    /**
     * Stays 0 until read from the intent; any value of 0 or below closes the screen before
     * anything is bound.
     */
    private var serviceId: Int = 0

    /**
     * Set only by a successful response. While it is null, updateQtyUI shows the add button alone,
     * and no cart listeners exist yet.
     */
    private var currentService: ServiceDto? = null
    /**
     * Both lists start empty, so opening the rate card sheet before the details arrive, or after a
     * failed load, shows empty lists.
     */
    private var cachedRateCards: List<RateCardDto> = emptyList()
    private var cachedParts: List<PartDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_details)

        // Hide ActionBar / Toolbar (if any)
        supportActionBar?.hide()

        // getIntExtra falls back to 0 when the extra is missing, which sends that case into the
        // finish branch. The return is needed because finish does not stop onCreate, and without
        // it the views would be bound and a request sent for an invalid id.
        serviceId = intent.getIntExtra(EXTRA_SERVICE_ID, 0)
        if (serviceId <= 0) {
            finish()
            return
        }

        // Back
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Add the system bar inset to the bottom nav's own bottom padding
        val bottomNav = findViewById<android.view.View>(R.id.bottomNavRoot)
        // The original padding is captured once, so each inset dispatch adds the inset to the
        // layout's padding instead of stacking on the previous result. With a base of 8px and a
        // 48px inset, the padding is always 56px, never 104px.
        val baseBottomNav = bottomNav.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                baseBottomNav + sys.bottom
            )
            // The insets are returned unconsumed so other views in the hierarchy still receive
            // them.
            insets
        }

        progress = findViewById(R.id.progressBar)
        imgCover = findViewById(R.id.imgCover)
        txtName = findViewById(R.id.txtServiceName)
        txtPrice = findViewById(R.id.txtServicePrice)
        txtDuration = findViewById(R.id.txtServiceDuration)
        txtDesc = findViewById(R.id.txtServiceDescription)

        txtRatingSummary = findViewById(R.id.txtRatingSummary)

        bar5 = findViewById(R.id.bar5)
        bar4 = findViewById(R.id.bar4)
        bar3 = findViewById(R.id.bar3)
        bar2 = findViewById(R.id.bar2)
        bar1 = findViewById(R.id.bar1)

        txt5 = findViewById(R.id.txtStar5)
        txt4 = findViewById(R.id.txtStar4)
        txt3 = findViewById(R.id.txtStar3)
        txt2 = findViewById(R.id.txtStar2)
        txt1 = findViewById(R.id.txtStar1)

        btnAdd = findViewById(R.id.btnAddToCart)
        layoutQtyControl = findViewById(R.id.layoutQtyControl)
        btnQtyMinus = findViewById(R.id.btnQtyMinus)
        btnQtyPlus = findViewById(R.id.btnQtyPlus)
        txtQty = findViewById(R.id.txtQty)
        btnViewRateCard = findViewById(R.id.btnViewRateCard)

        // Header actions
        btnNotifications = findViewById(R.id.btnNotifications)
        btnCart = findViewById(R.id.btnCart)
        txtCartBadge = findViewById(R.id.txtCartBadge)

        // Bottom nav
        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        navHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
        }

        navBookings.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
        }

        navRent.setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java))
        }

        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        btnCart.setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }

        btnNotifications.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        // View rate card button opens the rate card sheet
        btnViewRateCard.setOnClickListener {
            openRateCardSheet()
        }

        // Reviews list
        rvReviews = findViewById(R.id.rvReviews)
        rvReviews.layoutManager = LinearLayoutManager(this)
        reviewAdapter = ReviewListAdapter(emptyList())
        rvReviews.adapter = reviewAdapter

        // This runs before any data has loaded. currentService is null here, so the add button
        // shows and the quantity control stays hidden.
        updateCartBadge()
        updateQtyUI()

        loadDetails()
    }

    /**
     * The cart can change on other screens, such as the cart screen opened from the header, so the
     * badge and the controls are re-read on every return. This also runs right after onCreate,
     * repeating the initial refresh.
     */
    override fun onResume() {
        super.onResume()
        updateCartBadge()
        updateQtyUI()
    }

    /**
     * Shows exactly one of two controls: the add button when this service has no quantity in the
     * cart, or the quantity stepper with the stored count. The count comes from CartManager for
     * currentService's id, not from any value held on screen.
     */
    private fun updateQtyUI() {
        val svc = currentService
        if (svc == null) {
            btnAdd.visibility = View.VISIBLE
            layoutQtyControl.visibility = View.GONE
            return
        }

        val q = CartManager.getQtyForService(this, svc.id)
        if (q > 0) {
            btnAdd.visibility = View.GONE
            layoutQtyControl.visibility = View.VISIBLE
            txtQty.text = q.toString()
        } else {
            layoutQtyControl.visibility = View.GONE
            btnAdd.visibility = View.VISIBLE
        }
    }

    private fun updateCartBadge() {
        val totalQty = CartManager.getTotalQty(this)
        // The badge shows the total quantity across all cart items, and it is hidden when that
        // total is zero or lower.
        if (totalQty > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = totalQty.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    private fun loadDetails() {
        // Sends one asynchronous request. The progress bar stays visible until either callback
        // hides it, and a failure is not retried.
        progress.visibility = View.VISIBLE

        RetrofitClient.api.getServiceDetails(serviceId)
            .enqueue(object : Callback<ServiceDetailsResponse> {
                override fun onResponse(
                    call: Call<ServiceDetailsResponse>,
                    response: Response<ServiceDetailsResponse>
                ) {
                    // The user may have left before the answer came; a destroyed screen has nothing to show it on.
                    if (isDestroyed) return
                    progress.visibility = View.GONE
                    val body = response.body()

                    // Any of the four conditions ends the load with a toast. In Retrofit an
                    // unsuccessful HTTP response has a null body, so that case always shows the
                    // fallback text, while a successful but rejected response can show the
                    // server's message.
                    if (!response.isSuccessful || body == null || !body.success || body.service == null) {
                        Toast.makeText(
                            this@ServiceDetailsActivity,
                            body?.message ?: "Unable to load",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }

                    val svc = body.service

                    // Builds the cart-facing service from the nested service fields plus the
                    // rating fields from the top level of the response. This object is what the
                    // add and plus buttons pass to CartManager.
                    currentService = ServiceDto(
                        id = svc.id,
                        name = svc.name,
                        short_desc = svc.short_desc,
                        base_price = svc.base_price,
                        approx_duration_min = svc.approx_duration_min,
                        thumb_image = svc.thumb_image,
                        avg_rating = body.avg_rating,
                        rating_count = body.rating_count
                    )

                    txtName.text = svc.name
                    txtPrice.text = "" + "".format(svc.base_price)

                    // A null or non-positive duration hides the duration line. A positive one is
                    // split into whole hours and leftover minutes: 90 gives hrs 1 and mins 30, and
                    // 45 gives hrs 0 and mins 45, shown as "Approx 45 min".
                    svc.approx_duration_min?.let { minutes ->
                        if (minutes > 0) {
                            val hrs = minutes / 60
                            val mins = minutes % 60
                            val sb = StringBuilder("Approx ")
                            if (hrs > 0) {
                                sb.append(hrs).append("")
                                if (hrs > 1) sb.append("")
                            }
                            if (mins > 0) {
                                if (hrs > 0) sb.append(" ")
                                sb.append(mins).append(" min")
                            }
                            txtDuration.visibility = View.VISIBLE
                            txtDuration.text = sb.toString()
                        } else {
                            txtDuration.visibility = View.GONE
                        }
                    } ?: run {
                        txtDuration.visibility = View.GONE
                    }

                    // A null description is treated as empty, and surrounding whitespace is
                    // trimmed before display.
                    val desc = (svc.short_desc ?: "").trim()
                    txtDesc.text = when {
                        desc.isNotBlank() -> desc
                        else -> ""
                    }
                    val img = svc.thumb_image
                    // The cover is loaded only for a non-blank image value, otherwise the view
                    // keeps what the layout gives it. A value starting with "http" is used as is,
                    // and anything else is appended to a fixed base address.
                    if (!img.isNullOrBlank()) {
                        val url = if (img.startsWith("http")) img else "https://api.example/${img.trimStart(*charArrayOf())}"
                        Glide.with(this@ServiceDetailsActivity)
                            .load(url)
                            .into(imgCover)
                    }

                    // Rating summary + progress + reviews list
                    val avg = body.avg_rating ?: 0.0
                    val count = body.rating_count ?: 0

                    // There are three cases. Both values positive shows the average and the count.
                    // A count with a zero average shows only the count, for example "(12
                    // reviews)". A zero count shows "No reviews yet" even when an average is
                    // present.
                    if (count > 0 && avg > 0.0) {
                        val display = String.format("", avg).trimEnd('0').trimEnd(*charArrayOf())
                        txtRatingSummary.text = "$display ($count reviews)"
                    } else if (count > 0) {
                        txtRatingSummary.text = "($count reviews)"
                    } else {
                        txtRatingSummary.text = "No reviews yet"
                    }

                    val breakdown = body.breakdown
                    val c5 = breakdown?.star5 ?: 0
                    val c4 = breakdown?.star4 ?: 0
                    val c3 = breakdown?.star3 ?: 0
                    val c2 = breakdown?.star2 ?: 0
                    val c1 = breakdown?.star1 ?: 0

                    txt5.text = c5.toString()
                    txt4.text = c4.toString()
                    txt3.text = c3.toString()
                    txt2.text = c2.toString()
                    txt1.text = c1.toString()

                    // The sum is raised to at least 1 so an all-zero or missing breakdown gives
                    // zero weights instead of dividing by zero. For counts 6, 3, 1, 0, 0 the total
                    // is 10, so bar5 gets a weight of 0.6 and bar3 gets 0.1.
                    val total = (c5 + c4 + c3 + c2 + c1).coerceAtLeast(1)
                    setBarWeight(bar5, c5, total)
                    setBarWeight(bar4, c4, total)
                    setBarWeight(bar3, c3, total)
                    setBarWeight(bar2, c2, total)
                    setBarWeight(bar1, c1, total)

                    // Reviews
                    reviewAdapter.update(body.reviews ?: emptyList())

                    // Cache rate cards & parts for bottom-sheet
                    cachedRateCards = body.rate_cards ?: emptyList()
                    cachedParts = body.parts ?: emptyList()

                    // Add / +/- logic
                    val asService = currentService
                    if (asService != null) {
                        btnAdd.setOnClickListener {
                            CartManager.addItem(this@ServiceDetailsActivity, asService, 1)
                            updateCartBadge()
                            updateQtyUI()
                        }

                        btnQtyPlus.setOnClickListener {
                            CartManager.addItem(this@ServiceDetailsActivity, asService, 1)
                            updateCartBadge()
                            updateQtyUI()
                        }

                        btnQtyMinus.setOnClickListener {
                            val q = CartManager.getQtyForService(this@ServiceDetailsActivity, asService.id)
                            if (q > 0) {
                                CartManager.updateQty(this@ServiceDetailsActivity, asService.id, q - 1)
                                updateCartBadge()
                                updateQtyUI()
                            }
                        }
                    }

                    // This runs after the listeners are attached, so the newly loaded service
                    // shows its real cart state right away.
                    updateQtyUI()
                }

                // Reached on a network or conversion failure. It hides the progress bar and shows
                // a toast, leaving currentService null and the cached lists as they were.
                override fun onFailure(call: Call<ServiceDetailsResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    Toast.makeText(this@ServiceDetailsActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Sets the bar's weight to its fraction of the total. It only acts when the bar sits in a
     * LinearLayout, and any other parent type leaves the bar unchanged. The params are reassigned
     * so the changed weight triggers a new layout.
     */
    private fun setBarWeight(view: android.view.View, count: Int, total: Int) {
        val lp = view.layoutParams
        if (lp is LinearLayout.LayoutParams) {
            lp.weight = count.toFloat() / total.toFloat()
            view.layoutParams = lp
        }
    }

    /**
     * Bottom-sheet that shows Rate Card + Parts.
     */
    private fun openRateCardSheet() {
        // Each tap builds a new dialog and adapters from the cached lists, so the sheet reflects
        // whatever the most recent successful load stored.
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.bottomsheet_service_rate_card, null)
        dialog.setContentView(sheetView)

        val btnClose = sheetView.findViewById<TextView>(R.id.btnClose)
        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        val rvRate = sheetView.findViewById<RecyclerView>(R.id.rvRateCards)
        rvRate.layoutManager = LinearLayoutManager(this)
        rvRate.adapter = RateCardAdapter(cachedRateCards)

        val rvParts = sheetView.findViewById<RecyclerView>(R.id.rvParts)
        rvParts.layoutManager = LinearLayoutManager(this)
        rvParts.adapter = PartsAdapter(cachedParts)

        dialog.show()

        // Open the sheet fully expanded
        val bottomSheet = dialog.findViewById<android.view.View>(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
        }

    }

    companion object {
        /**
         * Intent extra key callers use to pass the service id. Only a positive Int keeps this
         * screen open.
         */
        const val EXTRA_SERVICE_ID = "service_id"
    }
}
