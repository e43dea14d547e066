/*
 * Drives the user app's home screen: a location header, search shortcuts, a rent preview strip, a
 * special-offer carousel and category sections loaded from the API, a rebook card for the first
 * completed booking, and a swipeable pager of active bookings. onCreate binds views, builds the
 * adapters and click targets, and starts the rent and highlight loads. onResume then refreshes the
 * cart badge, the location text and the booking list, and starts a status polling loop that
 * onPause stops. State is shared through the "taldatix_prefs" SharedPreferences (user_id, zone,
 * display location, last notified estimate per booking) and through the active-booking id, code
 * and pager position fields. The pager callback and renderActiveBookingItems write those fields,
 * and pollActiveBookingStatus reads them. Every network call goes through Retrofit enqueue, and
 * its callback updates the views.
 */
package com.taldatix.user.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.gms.location.LocationServices
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.BookingListItemDto
import com.taldatix.user.network.BookingServicesResponse
import com.taldatix.user.network.BookingStatusResponse
import com.taldatix.user.network.HomeHighlightGroupDto
import com.taldatix.user.network.HomeHighlightGroupsResponse
import com.taldatix.user.network.MyBookingsResponse
import com.taldatix.user.network.RentItemDto
import com.taldatix.user.network.RentItemsResponse
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.ui.adapter.ActiveBookingsPagerAdapter
import com.taldatix.user.ui.adapter.HomeHighlightGroupAdapter
import com.taldatix.user.ui.adapter.RentPreviewAdapter
import com.taldatix.user.ui.adapter.SpecialOfferServicesAdapter
import com.taldatix.user.ui.adapter.SpecialOffersAdapter
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most view fields are lateinit and are only assigned in onCreate, so any method that touches them
 * before onCreate has bound them would throw UninitializedPropertyAccessException.
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var txtLocationName: TextView
    private lateinit var txtLocationCity: TextView
    private lateinit var txtCartBadge: TextView
    private lateinit var btnCart: ImageView
    private lateinit var btnNotifications: ImageView
    private lateinit var layoutLocation: LinearLayout

    private lateinit var edtSearch: EditText

    private lateinit var rvRentPreview: RecyclerView
    private lateinit var tvRentViewAll: TextView
    private lateinit var rvHomeServiceGroup: RecyclerView
    private lateinit var rvOtherHighlightGroups: RecyclerView
    private lateinit var rvSpecialOffers: RecyclerView
    private lateinit var cardRentPreview: View
    private lateinit var layoutSpecialOffersHeader: View
    /**
     * Internal rather than private, so code elsewhere in the same module that is handed this
     * activity can reach the spinner.
     */
    internal lateinit var progress: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var cardRebooking: MaterialCardView
    private lateinit var tvRebookServiceName: TextView
    private lateinit var btnRebook: MaterialButton
    private lateinit var imgRebookService: ImageView

    private lateinit var vpActiveBookings: ViewPager2
    /**
     * Internal for the same reason as progress; the adapter starts empty and is filled through
     * submitList in renderActiveBookingItems.
     */
    internal lateinit var activeBookingsPagerAdapter: ActiveBookingsPagerAdapter

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var placesClient: PlacesClient
    private lateinit var rentPreviewAdapter: RentPreviewAdapter
    private lateinit var homeServiceGroupAdapter: HomeHighlightGroupAdapter
    private lateinit var otherHighlightGroupAdapter: HomeHighlightGroupAdapter
    private lateinit var specialOffersAdapter: SpecialOffersAdapter

    /**
     * Last highlight group list from loadHomeData, sorted by sort_order then id; it is replaced on
     * each successful load and stays empty until the first one.
     */
    private var homeHighlightGroups: List<HomeHighlightGroupDto> = emptyList()

    /**
     * Rent items from the single request made in onCreate; an error or null body leaves it empty.
     */
    private var allRentItems: List<RentItemDto> = emptyList()

    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread and may touch
     * adapters and views directly.
     */
    private val activeBookingPollHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopActiveBookingPolling can remove the exact runnable; it is null whenever polling
     * is stopped.
     */
    private var activeBookingPollRunnable: Runnable? = null
    /**
     * 0 means no booking is selected, and pollActiveBookingStatus then returns without a request.
     */
    private var activeBookingId: Int = 0
    private var activeBookingCode: String = ""
    /**
     * Remembered across list reloads so renderActiveBookingItems can reopen the same page, clamped
     * to the new list size.
     */
    private var activeBookingPagerPosition: Int = 0

    /**
     * The same id is used to create the channel and to build estimate notifications, so both
     * places must keep it identical.
     */
    private val estimateNotificationChannelId = "estimate_updates"

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; the result callback is empty, so later code checks the permission again
     * where it matters.
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {}

    companion object {
        /**
         * Matched in onActivityResult to recognise the place picker's result.
         */
        private const val REQ_AUTOCOMPLETE_LOCATION = 1001
    }

    /**
     * Views are bound before any listener or adapter uses them, and loadHomeData runs last because
     * it needs progress, the section views and both adapters assigned; the booking card is loaded
     * in onResume, which follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        supportActionBar?.hide()

        // Keep bottom navigation visible above gesture/3-button system navigation.
        val bottomNavRoot = findViewById<View>(R.id.bottomNavRoot)
        // Captured once so each inset dispatch adds the system bar to the original padding instead
        // of to an already padded value; with 8 px padding and a 48 px bar every dispatch gives
        // 56, never 104.
        val initialPaddingBottom = bottomNavRoot.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavRoot) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                initialPaddingBottom + systemBars.bottom
            )
            // The insets are returned unconsumed so other views in the hierarchy still receive
            // them.
            insets
        }

        // Top header
        txtLocationName = findViewById(R.id.txtLocationName)
        txtLocationCity = findViewById(R.id.txtLocationCity)
        txtCartBadge = findViewById(R.id.txtCartBadge)
        btnCart = findViewById(R.id.btnCart)
        btnNotifications = findViewById(R.id.btnNotifications)
        layoutLocation = findViewById(R.id.layoutLocation)

        // Search
        edtSearch = findViewById(R.id.edtSearch)
        val btnSearchMic = findViewById<ImageView>(R.id.btnSearchMic)
        val btnSearchFilter = findViewById<ImageView>(R.id.btnSearchFilter)

        // Content sections
        rvRentPreview = findViewById(R.id.rvRentPreview)
        tvRentViewAll = findViewById(R.id.tvRentViewAll)
        rvHomeServiceGroup = findViewById(R.id.rvHomeServiceGroup)
        rvOtherHighlightGroups = findViewById(R.id.rvOtherHighlightGroups)
        rvSpecialOffers = findViewById(R.id.rvSpecialOffers)
        cardRentPreview = findViewById(R.id.cardRentPreview)
        layoutSpecialOffersHeader = findViewById(R.id.layoutSpecialOffersHeader)
        progress = findViewById(R.id.homeProgress)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Rebooking card
        cardRebooking = findViewById(R.id.cardRebooking)
        tvRebookServiceName = findViewById(R.id.tvRebookServiceName)
        btnRebook = findViewById(R.id.btnRebook)
        imgRebookService = findViewById(R.id.imgRebookService)

        // Active booking pager
        vpActiveBookings = findViewById(R.id.vpActiveBookings)

        // A null booking code is passed as an empty string, so the status screen always gets a
        // String extra.
        activeBookingsPagerAdapter = ActiveBookingsPagerAdapter(
            emptyList(),
            onOpenDetails = { booking ->
                val intent = Intent(this, BookingStatusActivity::class.java)
                intent.putExtra("EXTRA_BOOKING_ID", booking.id)
                intent.putExtra("EXTRA_BOOKING_CODE", booking.booking_code ?: "")
                startActivity(intent)
            },
            onRate = { booking ->
                val intent = Intent(this, MyRatingActivity::class.java)
                intent.putExtra("EXTRA_BOOKING_ID", booking.id)
                intent.putExtra("EXTRA_FROM_PROMPT", true)
                startActivity(intent)
            }
        )
        vpActiveBookings.adapter = activeBookingsPagerAdapter
        // A page change stores the position, id and code of the shown booking and polls at once,
        // so the new card gets fresh status without waiting for the next 5 s tick; if the adapter
        // has no item there, the id becomes 0 and the poll does nothing.
        vpActiveBookings.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                activeBookingPagerPosition = position
                val current = activeBookingsPagerAdapter.getItemAt(position)
                activeBookingId = current?.id ?: 0
                activeBookingCode = current?.booking_code ?: ""
                pollActiveBookingStatus()
            }
        })

        // Bottom nav
        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        // Google Places init
        if (!Places.isInitialized()) {
            Places.initialize(
                applicationContext,
                getString(R.string.google_maps_key),
                Locale.getDefault()
            )
        }
        placesClient = Places.createClient(this)

        // Fills the header from stored prefs before the user can interact.
        updateLocationTexts()

        // Cart / notifications
        btnCart.setOnClickListener { startActivity(Intent(this, com.taldatix.user.ui.CartActivity::class.java)) }
        btnNotifications.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.NotificationsActivity::class.java))
        }

        // Location
        layoutLocation.setOnClickListener { openLocationPicker() }

        // Search
        edtSearch.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.SearchActivity::class.java))
        }
        // Returning true consumes every touch, so the field never takes focus or opens a keyboard;
        // lifting the finger opens the search screen instead.
        edtSearch.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                startActivity(Intent(this, com.taldatix.user.ui.SearchActivity::class.java))
            }
            true
        }
        btnSearchMic.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.SearchActivity::class.java))
        }
        btnSearchFilter.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.SearchActivity::class.java))
        }

        tvRentViewAll.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.RentActivity::class.java))
        }

        // Swipe refresh
        swipeRefresh.setOnRefreshListener {
            loadHomeData()
            loadActiveBookingCard()
            Handler(Looper.getMainLooper()).postDelayed({
                swipeRefresh.isRefreshing = false
            }, 1200)
        }

        // Bottom nav clicks
        navHome.setOnClickListener { /* already on home */ }
        navBookings.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.BookingsActivity::class.java))
        }
        navRent.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.RentActivity::class.java))
        }
        navProfile.setOnClickListener {
            startActivity(Intent(this, com.taldatix.user.ui.ProfileActivity::class.java))
        }

        // ---------------- RENT PREVIEW (HORIZONTAL) ----------------
        cardRentPreview.visibility = View.GONE
        rvRentPreview.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rentPreviewAdapter = RentPreviewAdapter(
            items = emptyList(),
            onClick = { startActivity(Intent(this, com.taldatix.user.ui.RentActivity::class.java)) }
        )
        rvRentPreview.adapter = rentPreviewAdapter
        // Rent items are fetched only here, so swipe refresh and onResume do not reload them.
        RetrofitClient.api.getRentItems().enqueue(object : Callback<RentItemsResponse> {
            override fun onResponse(call: Call<RentItemsResponse>, response: Response<RentItemsResponse>) {
                allRentItems = response.body()?.items.orEmpty()
                rentPreviewAdapter.update(allRentItems)
                cardRentPreview.visibility = if (allRentItems.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun onFailure(call: Call<RentItemsResponse>, t: Throwable) {}
        })

        // Special Offers carousel
        rvSpecialOffers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // A group with services opens the bottom sheet; otherwise the first category with a
        // positive id opens its service list, and a group with neither does nothing.
        specialOffersAdapter = SpecialOffersAdapter(
            items = emptyList(),
            onClick = { group ->
                val services = group.services.orEmpty()
                if (services.isNotEmpty()) {
                    showSpecialOfferSheet(group)
                } else {
                    val category = group.categories.orEmpty().firstOrNull()
                    if (category != null && category.id > 0) {
                        openCategoryServices(category.id, category.name)
                    }
                }
            }
        )
        rvSpecialOffers.adapter = specialOffersAdapter

        // Highlight groups: "Home Service" list and the other sections list.
        rvHomeServiceGroup.layoutManager = LinearLayoutManager(this)
        rvOtherHighlightGroups.layoutManager = LinearLayoutManager(this)
        // Nested scrolling off so the list grows inside the scrolling parent.
        rvOtherHighlightGroups.isNestedScrollingEnabled = false
        rvOtherHighlightGroups.setHasFixedSize(false)
        // The cart badge is refreshed right after addToCart, so it shows the new total.
        homeServiceGroupAdapter = HomeHighlightGroupAdapter(
            items = emptyList(),
            onCategoryClick = { category -> openCategoryServices(category.id, category.name) },
            onServiceClick = { svc -> openServiceDetails(svc.id) },
            onAddToCart = { svc ->
                addToCart(svc)
                updateCartBadge()
            }
        )
        rvHomeServiceGroup.adapter = homeServiceGroupAdapter

        // Unlike the adapter above, this callback does not call addToCart; it only re-reads the
        // cart total for the badge.
        otherHighlightGroupAdapter = HomeHighlightGroupAdapter(
            items = emptyList(),
            onCategoryClick = { category -> openCategoryServices(category.id, category.name) },
            onServiceClick = { svc -> openServiceDetails(svc.id) },
            onAddToCart = {
                // Do not navigate to Cart; only refresh the cart count.
                updateCartBadge()
            }
        )
        rvOtherHighlightGroups.adapter = otherHighlightGroupAdapter

        // Rebooking needs the completed booking id set by loadActiveBookingCard and a positive
        // stored user id; each missing value stops with a toast before any request, and the
        // spinner is shown before the services call is handed to RebookServicesCallback.
        btnRebook.setOnClickListener {
            val bookingId = lastCompletedBookingId
            if (bookingId == null) {
                Toast.makeText(this, "No completed booking found", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
            val userId = prefs.getInt("user_id", 0)
            if (userId <= 0) {
                Toast.makeText(this, "Please login", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            progress.visibility = View.VISIBLE
            RetrofitClient.api.getBookingServices(userId, bookingId)
                .enqueue(RebookServicesCallback(this@HomeActivity))
        }

        // Keep external card clickable as well (same behavior as the button)
        cardRebooking.setOnClickListener { btnRebook.performClick() }

        // Only missing permissions are requested; the highlight load starts in the same pass.
        requestImportantPermissions()
        loadHomeData()
    }

    /**
     * Shows one group's services in a two-column grid inside a bottom sheet. Viewing a service
     * dismisses the sheet before opening its details, and adding only refreshes the badge; the
     * title comes from group.title.
     */
    private fun showSpecialOfferSheet(group: HomeHighlightGroupDto) {
        val dialog = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.bottomsheet_special_offer_services, null)
        dialog.setContentView(content)

        val tvTitle = content.findViewById<TextView>(R.id.txtSheetTitle)
        val btnClose = content.findViewById<ImageView>(R.id.btnSheetClose)
        val rv = content.findViewById<RecyclerView>(R.id.rvSheetServices)

        tvTitle.text = group.title
        btnClose.setOnClickListener { dialog.dismiss() }

        rv.layoutManager = GridLayoutManager(this, 2)
        rv.adapter = SpecialOfferServicesAdapter(
            items = group.services.orEmpty(),
            onView = { svc ->
                dialog.dismiss()
                openServiceDetails(svc.id)
            },
            onAdd = { updateCartBadge() }
        )

        dialog.show()
    }

    /**
     * Re-reads state other screens may have changed (cart, location, bookings). The channel is
     * made sure of before polling starts, because a poll can post an estimate notification.
     */
    override fun onResume() {
        super.onResume()
        updateCartBadge()
        updateLocationTexts()
        ensureDisplayLocationIfMissing()
        loadActiveBookingCard()

        ensureEstimateNotificationChannel()
        startActiveBookingPolling()
    }

    /**
     * Stops the timer so no new status calls start while the screen is not in front; calls already
     * in flight still deliver their callbacks.
     */
    override fun onPause() {
        super.onPause()
        stopActiveBookingPolling()
    }

    /**
     * Channels exist only from API 26. An existing channel is returned early and left as is, so a
     * changed name or importance here does not reach devices where the channel already exists.
     */
    private fun ensureEstimateNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(estimateNotificationChannelId) != null) return
        val ch = NotificationChannel(
            estimateNotificationChannelId,
            "Estimate updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications when estimate is shared"
        }
        mgr.createNotificationChannel(ch)
    }

    /**
     * Stopping first keeps repeated onResume calls from stacking two loops. The first poll runs
     * after 2000 ms, and each run reposts itself for 5000 ms later, so a resume at t=0 polls at 2
     * s, 7 s, 12 s and so on.
     */
    private fun startActiveBookingPolling() {
        stopActiveBookingPolling()
        activeBookingPollRunnable = object : Runnable {
            override fun run() {
                // Refresh the selected booking's status without reloading the list.
                pollActiveBookingStatus()
                activeBookingPollHandler.postDelayed(this, 5000)
            }
        }
        activeBookingPollHandler.postDelayed(activeBookingPollRunnable!!, 2000)
    }

    private fun stopActiveBookingPolling() {
        activeBookingPollRunnable?.let { activeBookingPollHandler.removeCallbacks(it) }
        activeBookingPollRunnable = null
    }

    /**
     * Refreshes only the selected booking's card from its status endpoint. The id is copied at
     * call time, so a late reply updates the booking it asked about even if the pager has moved. A
     * completed or cancelled status reloads the whole list instead, which drops that card from the
     * pager.
     */
    private fun pollActiveBookingStatus() {
        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        val bookingId = activeBookingId
        if (userId <= 0 || bookingId <= 0) return

        RetrofitClient.api.getBookingStatus(userId, bookingId, null)
            .enqueue(object : Callback<BookingStatusResponse> {
                override fun onResponse(
                    call: Call<BookingStatusResponse>,
                    response: Response<BookingStatusResponse>
                ) {
                    val body = response.body()
                    // A non-2xx code, a missing body or success=false is ignored silently, and the
                    // card keeps its last text.
                    if (!response.isSuccessful || body == null || !body.success) return
                    val booking = body.booking ?: return

                    // Trimmed and lower-cased so " Completed " matches; both spellings of
                    // cancelled count as terminal.
                    val statusKey = (booking.status ?: "").trim().lowercase(Locale.getDefault())
                    if (statusKey == "completed" || statusKey == "cancelled" || statusKey == "canceled") {
                        loadActiveBookingCard()
                        return
                    }

                    // The displayed status keeps its original casing and falls back to "pending"
                    // when null.
                    val statusText = "Status: ${(booking.status ?: "pending").trim()}"

                    val dateTxt = booking.scheduled_date ?: ""
                    val timeTxt = booking.scheduled_time ?: ""
                    // Blank parts are dropped before joining: a blank date with time "10:00" gives
                    // "Schedule: 10:00", and both blank gives "Schedule: -".
                    val sched = listOf(dateTxt, timeTxt).filter { it.isNotBlank() }.joinToString(" ")
                    val scheduleText = if (sched.isNotBlank()) "Schedule: $sched" else "Schedule: -"

                    // UI hint when estimate exists
                    val estStatus = (booking.estimate_status ?: "").trim().lowercase(Locale.getDefault())
                    // Whether an estimate exists depends only on the amount being non-null; every
                    // estimate status other than "accepted", including an empty one, shows the
                    // "received" hint.
                    val hasEstimate = booking.estimate_amount != null
                    val estimateHintText = when {
                        !hasEstimate -> ""
                        estStatus == "accepted" -> "Estimate accepted. Tap to view"
                        else -> "Estimate received. Tap to view"
                    }

                    // Update only the selected booking card.
                    activeBookingsPagerAdapter.updateLiveStatus(bookingId, statusText, scheduleText)
                    activeBookingsPagerAdapter.updateEstimate(
                        bookingId,
                        visible = hasEstimate,
                        text = estimateHintText
                    )

                    // Notification: only when estimate is SENT and estimate_id changes.
                    if (estStatus == "sent") {
                        val estimateId = booking.estimate_id ?: 0
                        val lastEstimateId = prefs.getInt("last_notified_estimate_id_$bookingId", 0)
                        if (estimateId > 0 && estimateId != lastEstimateId) {
                            prefs.edit().putInt("last_notified_estimate_id_$bookingId", estimateId).apply()
                            // Prefers the code held for the selected booking and falls back to the
                            // code in the response when that is blank.
                            showEstimateNotification(bookingId, activeBookingCode.ifBlank { booking.booking_code ?: "" })
                        }
                    }
                }

                override fun onFailure(call: Call<BookingStatusResponse>, t: Throwable) {
                    // ignore
                }
            })
    }

    /**
     * The booking id serves as the PendingIntent request code, so each booking has its own intent,
     * and FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is required for PendingIntents
     * from API 31.
     */
    private fun showEstimateNotification(bookingId: Int, bookingCode: String) {
        try {
            val intent = Intent(this, BookingStatusActivity::class.java).apply {
                putExtra("EXTRA_BOOKING_ID", bookingId)
                putExtra("EXTRA_BOOKING_CODE", bookingCode)
            }
            val pi = PendingIntent.getActivity(
                this,
                bookingId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(this, estimateNotificationChannelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Estimate received")
                .setContentText("Tap to view and accept/reject")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            // The notification id is derived from the booking id, so each booking has one slot and
            // a repeat replaces the earlier notification.
            NotificationManagerCompat.from(this).notify(100000 + bookingId, notification)
        } catch (_: Throwable) {
            // ignore
        }
    }

    /**
     * Rebuilds the rebook card and the active-booking pager from the user's booking list. With no
     * logged-in user, a failed call, or a body without success, everything is hidden and the
     * selection is cleared. Otherwise the first completed booking drives the rebook card, and the
     * remaining active ones feed the pager.
     */
    private fun loadActiveBookingCard() {
        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        if (userId <= 0) {
            vpActiveBookings.visibility = View.GONE
            activeBookingsPagerAdapter.submitList(emptyList())
            cardRebooking.visibility = View.GONE
            activeBookingId = 0
            activeBookingCode = ""
            lastCompletedBookingThumb = null
            return
        }

        RetrofitClient.api.getMyBookings(userId).enqueue(object : Callback<MyBookingsResponse> {
            override fun onResponse(
                call: Call<MyBookingsResponse>,
                response: Response<MyBookingsResponse>
            ) {
                val body = response.body()
                val items = body?.bookings ?: emptyList()

                if (!response.isSuccessful || body == null || !body.success) {
                    vpActiveBookings.visibility = View.GONE
                    activeBookingsPagerAdapter.submitList(emptyList())
                    cardRebooking.visibility = View.GONE
                    activeBookingId = 0
                    activeBookingCode = ""
                    lastCompletedBookingThumb = null
                    return
                }

                // Rebook: show card ONLY when there is at least 1 completed booking (first completed in the list).
                val completed = items.firstOrNull {
                    (it.status ?: "").lowercase(Locale.getDefault()) == "completed"
                }
                if (completed != null) {
                    tvRebookServiceName.text =
                        completed.service_name?.takeIf { it.isNotBlank() } ?: ""
                    cardRebooking.visibility = View.VISIBLE
                    // A thumb cached for another booking is not reused.
                    if (lastCompletedBookingId != completed.id) lastCompletedBookingThumb = null
                    lastCompletedBookingId = completed.id

                    // Fetch booking services to show service thumb.
                    if (lastCompletedBookingThumb.isNullOrBlank()) {
                        loadRebookPreview(userId, completed.id)
                    } else {
                        bindRebookThumb(lastCompletedBookingThumb)
                    }
                } else {
                    cardRebooking.visibility = View.GONE
                    lastCompletedBookingId = null
                    lastCompletedBookingThumb = null
                }

                // Active bookings: show ALL active bookings in a swipeable ViewPager.
                // Active = NOT completed/cancelled.
                val activeItems = items.filter {
                    val status = (it.status ?: "").lowercase(Locale.getDefault())
                    status != "completed" && status != "cancelled" && status != "canceled"
                }.toMutableList()

                // Check the estimate of the first completed booking before rendering.
                val newestCompleted = items.firstOrNull {
                    it.status?.trim()?.lowercase(Locale.getDefault()) == "completed"
                }
                val completedId = newestCompleted?.id ?: 0
                // When a completed booking exists, its status is fetched before the pager is
                // filled. If that fetch fails, the active items are rendered directly, just as
                // when no completed booking exists.
                if (completedId > 0) {
                    RetrofitClient.api.getBookingStatus(userId, completedId, null)
                        .enqueue(object : Callback<BookingStatusResponse> {
                            override fun onResponse(
                                call: Call<BookingStatusResponse>,
                                response: Response<BookingStatusResponse>
                            ) {
                                val completedBooking = response.body()?.booking
                                val estStatus = (completedBooking?.estimate_status ?: "").trim().lowercase(Locale.getDefault())
                                val hasEstimate = completedBooking?.estimate_amount != null
                                val hintText = when {
                                    !hasEstimate -> ""
                                    estStatus == "accepted" -> "Estimate accepted. Tap to view"
                                    else -> "Estimate received. Tap to view"
                                }

                                // The callback gets the active items, the completed booking and
                                // its id together with this call and response.
                                HomeActivityActiveBookingCallback(this@HomeActivity, activeItems, newestCompleted, completedId).onResponse(call, response)

                                // Apply estimate hint to the completed booking card only.
                                activeBookingsPagerAdapter.updateEstimate(
                                    completedId,
                                    visible = hasEstimate,
                                    text = hintText
                                )
                            }

                            override fun onFailure(call: Call<BookingStatusResponse>, t: Throwable) {
                                renderActiveBookingItems(activeItems)
                            }
                        })
                } else {
                    renderActiveBookingItems(activeItems)
                }
            }

            override fun onFailure(call: Call<MyBookingsResponse>, t: Throwable) {
                vpActiveBookings.visibility = View.GONE
                activeBookingsPagerAdapter.submitList(emptyList())
                cardRebooking.visibility = View.GONE
                activeBookingId = 0
                activeBookingCode = ""
                lastCompletedBookingThumb = null
            }
        })
    }

    /**
     * Takes the first service item's thumb from the booking's services and caches it; any failure
     * binds the placeholder and leaves the cache as it was.
     */
    private fun loadRebookPreview(userId: Int, bookingId: Int) {
        RetrofitClient.api.getBookingServices(userId, bookingId)
            .enqueue(object : Callback<BookingServicesResponse> {
                override fun onResponse(
                    call: Call<BookingServicesResponse>,
                    response: Response<BookingServicesResponse>
                ) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) {
                        bindRebookThumb(null)
                        return
                    }

                    lastCompletedBookingThumb = body.items?.firstOrNull()?.thumb_image
                    bindRebookThumb(lastCompletedBookingThumb)
                }

                override fun onFailure(call: Call<BookingServicesResponse>, t: Throwable) {
                    bindRebookThumb(null)
                }
            })
    }

    /**
     * A blank path shows a gray placeholder. A value starting with "http" (https included) is
     * loaded as is; anything else has its leading slashes trimmed and is appended to the fixed
     * base, so "/img/a.jpg" becomes base + "img/a.jpg".
     */
    private fun bindRebookThumb(thumbUrl: String?) {
        val t = thumbUrl?.trim().orEmpty()
        if (t.isBlank()) {
            imgRebookService.setImageResource(android.R.color.darker_gray)
            return
        }

        val final = when {
            t.startsWith("http") -> t
            else -> "https://service.example/${t.trimStart('/')}"
        }
        // Glide.with(view) ties the load to the view's lifecycle, so a request still running when
        // the view goes away is cancelled.
        Glide.with(imgRebookService)
            .load(final)
            .into(imgRebookService)
    }

    /**
     * Internal so module code handed this activity can render a prepared list. An empty list hides
     * the pager and clears the selection. Otherwise the saved page is clamped to the list: a saved
     * 3 with two items gives coerceIn(0, 1) = 1.
     */
    internal fun renderActiveBookingItems(items: List<BookingListItemDto>) {
        if (items.isEmpty()) {
            vpActiveBookings.visibility = View.GONE
            activeBookingsPagerAdapter.submitList(emptyList())
            activeBookingId = 0
            activeBookingCode = ""
            return
        }

        // Show ViewPager2 for swipe cards.
        activeBookingsPagerAdapter.submitList(items)
        vpActiveBookings.visibility = View.VISIBLE

        val posToUse = activeBookingPagerPosition.coerceIn(0, items.size - 1)
        // Moving without animation only when the page differs; if the page is unchanged no page
        // callback fires, so the id, code and poll below cover that case.
        if (vpActiveBookings.currentItem != posToUse) {
            vpActiveBookings.setCurrentItem(posToUse, false)
        }
        activeBookingId = activeBookingsPagerAdapter.getItemAt(posToUse)?.id ?: 0
        activeBookingCode = activeBookingsPagerAdapter.getItemAt(posToUse)?.booking_code ?: ""
        pollActiveBookingStatus()
    }

    /**
     * Gathers only the permissions not yet granted and requests them in one dialog; notification
     * permission is added only on API 33+, where it became a runtime permission, and nothing is
     * launched when the list is empty.
     */
    private fun requestImportantPermissions() {
        val list = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (list.isNotEmpty()) {
            permissionLauncher.launch(list.toTypedArray())
        }
    }

    /**
     * The badge shows only for a positive total; zero or less hides it.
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
     * The header name prefers the picked or geocoded name, then the zone name, then "Select
     * location", and blank values are skipped. The city line only skips nulls, so a stored empty
     * display city shows "" even when a zone city exists.
     */
    private fun updateLocationTexts() {
        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val nameFromPlace = prefs.getString("display_location_name", null)
        val cityFromPlace = prefs.getString("display_location_city", null)

        val zoneName = prefs.getString("zone_name", null)
        val zoneCity = prefs.getString("zone_city", null)

        val mainName = nameFromPlace?.takeIf { it.isNotBlank() }
            ?: zoneName?.takeIf { it.isNotBlank() }
            ?: "Select location"
        val subName = cityFromPlace ?: zoneCity ?: ""

        txtLocationName.text = mainName
        txtLocationCity.text = subName
    }

    /**
     * Fills a display location from the device's last known fix when none is stored and a location
     * permission is granted. lastLocation can be null when there is no recent fix, and then
     * nothing happens.
     */
    private fun ensureDisplayLocationIfMissing() {
        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        if (!prefs.getString("display_location_name", null).isNullOrBlank()) return

        val hasPermission =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return

        val fused = LocationServices.getFusedLocationProviderClient(this)
        fused.lastLocation.addOnSuccessListener { loc ->
            // Geocoding blocks until the service answers, so it runs off the main thread.
            if (loc != null) Thread {
                try {
                    val geocoder =
                        android.location.Geocoder(this, Locale.getDefault())
                    val list =
                        geocoder.getFromLocation(loc.latitude, loc.longitude, 1)
                    if (!list.isNullOrEmpty()) {
                        val addr = list[0]
                        val displayName =
                            when {
                                !addr.subLocality.isNullOrBlank() ->
                                    addr.subLocality

                                !addr.locality.isNullOrBlank() ->
                                    addr.locality

                                !addr.subAdminArea.isNullOrBlank() ->
                                    addr.subAdminArea

                                else ->
                                    addr.featureName
                            }
                        // A comma is added only when both parts exist: locality "A" with admin
                        // area "B" gives "A, B", and admin area alone gives "B".
                        val displayCity = buildString {
                            if (!addr.locality.isNullOrBlank()) {
                                append(addr.locality)
                            }
                            if (!addr.adminArea.isNullOrBlank()) {
                                if (isNotEmpty()) append(", ")
                                append(addr.adminArea)
                            }
                        }
                        // Prefs and views are touched on the UI thread. The recheck keeps a place
                        // picked during the lookup, and the header is not updated on a destroyed
                        // activity, though the prefs are still written.
                        runOnUiThread {
                            // A place picked while the lookup ran is kept.
                            if (!prefs.getString("display_location_name", null).isNullOrBlank()) return@runOnUiThread
                            prefs.edit()
                                .putString("display_location_name", displayName)
                                .putString("display_location_city", displayCity)
                                .apply()
                            if (!isDestroyed) updateLocationTexts()
                        }
                    }
                } catch (_: Exception) { }
            }.start()
        }
    }

    /**
     * Only ID, NAME, ADDRESS and LAT_LNG are requested, so only those fields are set on the
     * returned Place; the result comes back through onActivityResult under
     * REQ_AUTOCOMPLETE_LOCATION.
     */
    private fun openLocationPicker() {
        val fields = listOf(
            com.google.android.libraries.places.api.model.Place.Field.ID,
            com.google.android.libraries.places.api.model.Place.Field.NAME,
            com.google.android.libraries.places.api.model.Place.Field.ADDRESS,
            com.google.android.libraries.places.api.model.Place.Field.LAT_LNG
        )
        val intent = com.google.android.libraries.places.widget.Autocomplete
            .IntentBuilder(
                com.google.android.libraries.places.widget.model.AutocompleteActivityMode.OVERLAY,
                fields
            )
            .build(this)
        startActivityForResult(
            intent,
            REQ_AUTOCOMPLETE_LOCATION
        )
    }

    /**
     * Only an OK result with data from the picker is handled; a cancel or error leaves stored
     * location and zone untouched.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_AUTOCOMPLETE_LOCATION &&
            resultCode == RESULT_OK && data != null
        ) {
            val place =
                com.google.android.libraries.places.widget.Autocomplete
                    .getPlaceFromIntent(data)
            val latLng = place.latLng

            val name = place.name
            val address = place.address

            // A place without coordinates is ignored entirely. Otherwise its name and address
            // become the display name and city, the header is refreshed at once, and the zone
            // lookup for those coordinates goes to ZoneCallback with the same prefs.
            if (latLng != null) {
                val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
                prefs.edit()
                    .putString("display_location_name", name)
                    .putString("display_location_city", address)
                    .apply()

                updateLocationTexts()

                RetrofitClient.api.getZoneByLocation(latLng.latitude, latLng.longitude)
                    .enqueue(ZoneCallback(prefs, this))
            }
        }
    }

    /**
     * Internal so module code can trigger a reload. All sections are hidden first so stale headers
     * never show while loading; a zone id of 0 or less is sent as null.
     */
    internal fun loadHomeData() {
        progress.visibility = View.VISIBLE

        // Prevent empty headers from showing when list is hidden
        layoutSpecialOffersHeader.visibility = View.GONE
        rvSpecialOffers.visibility = View.GONE
        rvHomeServiceGroup.visibility = View.GONE
        rvOtherHighlightGroups.visibility = View.GONE

        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val zoneId = prefs.getInt("zone_id", 0)

        RetrofitClient.api.getHomeHighlightGroups(if (zoneId > 0) zoneId else null)
            .enqueue(object : Callback<HomeHighlightGroupsResponse> {
                override fun onResponse(
                    call: Call<HomeHighlightGroupsResponse>,
                    response: Response<HomeHighlightGroupsResponse>
                ) {
                    val body = response.body()
                    if (body != null && body.success && body.groups != null) {
                        Log.d("HomeActivity", "Home groups received: ${body.groups.size}")

                        // Sorted by sort_order, then id as a tie-break: (sort 2, id 5), (sort 1,
                        // id 9), (sort 1, id 3) become ids 3, 9, 5.
                        homeHighlightGroups = body.groups.sortedWith(compareBy({ it.sort_order }, { it.id }))

                        // -------- Special offers (top section) --------
                        // Only groups that contain services and no categories.
                        val specialOffers = homeHighlightGroups.filter { !it.services.isNullOrEmpty() && it.categories.isNullOrEmpty() }
                        val shouldShowSpecialOffers = specialOffers.isNotEmpty()

                        Log.d(
                            "HomeActivity",
                            "Special offers groups: ${specialOffers.size} show=$shouldShowSpecialOffers"
                        )

                        layoutSpecialOffersHeader.visibility = if (shouldShowSpecialOffers) View.VISIBLE else View.GONE
                        rvSpecialOffers.visibility = if (shouldShowSpecialOffers) View.VISIBLE else View.GONE
                        specialOffersAdapter.update(specialOffers)

                        // -------- Lower sections --------
                        // Only groups that contain categories are rendered here.
                        val sections =
                            homeHighlightGroups.filter { !it.categories.isNullOrEmpty() }

                        Log.d("HomeActivity", "Category sections: ${sections.size}")

                        // The "Home Service" list stays hidden and empty; category sections go to the lower list.
                        rvHomeServiceGroup.visibility = View.GONE
                        rvOtherHighlightGroups.visibility = if (sections.isNotEmpty()) View.VISIBLE else View.GONE

                        homeServiceGroupAdapter.update(emptyList())
                        otherHighlightGroupAdapter.update(sections)
                    } else {
                        layoutSpecialOffersHeader.visibility = View.GONE
                        rvSpecialOffers.visibility = View.GONE
                        rvHomeServiceGroup.visibility = View.GONE
                        rvOtherHighlightGroups.visibility = View.GONE
                    }
                    // The spinner is hidden in both branches and in onFailure, so every outcome
                    // clears it.
                    progress.visibility = View.GONE
                }

                override fun onFailure(call: Call<HomeHighlightGroupsResponse>, t: Throwable) {
                    layoutSpecialOffersHeader.visibility = View.GONE
                    rvSpecialOffers.visibility = View.GONE
                    rvHomeServiceGroup.visibility = View.GONE
                    rvOtherHighlightGroups.visibility = View.GONE
                    progress.visibility = View.GONE
                }
            })
    }

    /**
     * The category name may be null and is passed as is.
     */
    private fun openCategoryServices(categoryId: Int, categoryName: String?) {
        val intent = Intent(this, com.taldatix.user.ui.ServiceListActivity::class.java)
        intent.putExtra("category_id", categoryId)
        intent.putExtra("category_name", categoryName)
        startActivity(intent)
    }

    /**
     * Ids of 0 or less are ignored, so items without a valid id open nothing.
     */
    private fun openServiceDetails(serviceId: Int) {
        if (serviceId <= 0) return
        val intent = Intent(this, com.taldatix.user.ui.ServiceDetailsActivity::class.java)
        intent.putExtra("service_id", serviceId)
        startActivity(intent)
    }

    /**
     * Adds one unit; any cart failure is swallowed, and the badge refresh the caller makes next
     * shows the real total.
     */
    private fun addToCart(service: ServiceDto) {
        // Cart errors are ignored.
        try {
            CartManager.addItem(this, service, 1)
        } catch (_: Throwable) {
        }
    }

    /**
     * Null means no completed booking is known. It is set by loadActiveBookingCard and read by the
     * rebook button.
     */
    private var lastCompletedBookingId: Int? = null

    /**
     * The cached thumb path for lastCompletedBookingId; null or blank makes loadActiveBookingCard
     * fetch it again.
     */
    private var lastCompletedBookingThumb: String? = null
}
