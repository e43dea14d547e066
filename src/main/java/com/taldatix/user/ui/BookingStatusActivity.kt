/*
 * Shows the live state of one booking and keeps it current by asking the server for the booking
 * every five seconds. onCreate checks the stored login, reads the booking id or code from the
 * intent, wires the buttons and starts the polling loop. Each poll response redraws the status
 * badge, OTP box, summary lines, partner card, estimate card and invoice controls. The booking id
 * starts at zero when only a code was passed, and it is filled in from the first response that
 * carries one. After that, polls and estimate calls send the id. The estimate opens on demand in a
 * bottom sheet, and an accept or reject is posted to the server; the next poll then shows the
 * result.
 */
package com.taldatix.user.ui

import android.app.DownloadManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Environment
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.AcceptEstimateRequest
import com.taldatix.user.network.BaseResponse
import com.taldatix.user.network.BookingEstimateDto
import com.taldatix.user.network.BookingEstimateItemDto
import com.taldatix.user.network.BookingStatusResponse
import com.taldatix.user.network.GetBookingEstimateResponse
import com.taldatix.user.network.RejectEstimateRequest
import com.taldatix.user.network.RetrofitClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Expects either a positive EXTRA_BOOKING_ID or a non-blank EXTRA_BOOKING_CODE. When both are
 * given, the id is used for server calls.
 */
class BookingStatusActivity : AppCompatActivity() {

    /**
     * Intent extra keys. EXTRA_OPEN_ESTIMATE set to true opens the estimate sheet 1500 ms after
     * the screen starts.
     */
    companion object {
        const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
        const val EXTRA_BOOKING_CODE = "EXTRA_BOOKING_CODE"
        const val EXTRA_OPEN_ESTIMATE = "EXTRA_OPEN_ESTIMATE"
    }

    /**
     * Shared Retrofit service. All calls on it are enqueued, and their callbacks update views
     * directly.
     */
    private val api = RetrofitClient.api
    private lateinit var prefs: SharedPreferences

    private lateinit var btnBack: TextView
    private lateinit var tvBookingCode: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvStatusBadge: TextView
    private lateinit var progressSearching: ProgressBar
    private lateinit var tvHint: TextView

    private lateinit var tvWorkDetails: TextView
    private lateinit var tvBookingSchedule: TextView
    private lateinit var tvBookingAddress: TextView
    private lateinit var tvBookingTotal: TextView
    private lateinit var tvPaymentInfo: TextView
    private lateinit var tvCompletedAt: TextView

    private lateinit var tvPartner: TextView
    private lateinit var tvPartnerName: TextView
    private lateinit var tvPartnerRating: TextView
    private lateinit var ivPartnerPhoto: ImageView
    private lateinit var layoutOtpBox: View
    private lateinit var tvOtpValue: TextView
    private lateinit var btnCallPartner: MaterialButton
    private lateinit var cardPartner: View

    private lateinit var btnDownloadInvoice: MaterialButton
    private lateinit var tvPayableAmount: TextView
    private lateinit var tvInvoicePending: TextView

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var txtCartBadge: TextView

    /**
     * Main-looper handler. It drives the five-second polling loop and the delayed automatic
     * opening of the estimate.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the current polling loop so that stopPolling can remove it from the handler. It is
     * null while no loop is running.
     */
    private var pollRunnable: Runnable? = null

    /**
     * Zero means the id is not known yet. fetchStatus or openEstimateDetails sets it from a server
     * response once one carries a positive id.
     */
    private var bookingId: Int = 0
    private var bookingCode: String = ""
    /**
     * Number used by the call button. fetchStatus empties it on every poll, whether or not a
     * partner is assigned.
     */
    private var partnerMobile: String = ""

    private lateinit var cardEstimate: View
    private lateinit var tvEstimateAmount: TextView
    private lateinit var tvEstimateStatus: TextView
    private lateinit var btnViewEstimate: MaterialButton

    /**
     * Estimate id from the latest poll. applyEstimateSummaryForCompleted compares it with
     * summaryEstimateAppliedId to avoid fetching the same summary again.
     */
    private var lastEstimateId: Int? = null
    private var lastEstimateStatus: String? = null
    /**
     * Non-null once the completed booking's estimate summary has written the work and total lines.
     * From then on, fetchStatus leaves those two lines alone.
     */
    private var summaryEstimateAppliedId: Int? = null
    private var openEstimateOnLoad: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)

        // A missing token or a user id of zero or less sends the user to OTP login. This happens
        // before setContentView, so no view is bound. onDestroy still works here because
        // stopPolling only touches pollRunnable and the handler.
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_booking_status)
        supportActionBar?.hide()

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // The layout's own bottom padding is captured once, so every insets pass adds the bar
        // height to the original value and never to an already padded one. For example, with a
        // base of 8 and a system bar of 48, each pass sets 56.
        val baseBottomNav = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottomNav + sys.bottom)
            insets
        }

        btnBack = findViewById(R.id.btnBack)
        tvBookingCode = findViewById(R.id.tvBookingCode)
        tvStatus = findViewById(R.id.tvStatus)
        tvStatusBadge = findViewById(R.id.tvStatusBadge)
        progressSearching = findViewById(R.id.progressSearching)
        tvHint = findViewById(R.id.tvHint)

        tvWorkDetails = findViewById(R.id.tvWorkDetails)
        tvBookingSchedule = findViewById(R.id.tvBookingSchedule)
        tvBookingAddress = findViewById(R.id.tvBookingAddress)
        tvBookingTotal = findViewById(R.id.tvBookingTotal)
        tvPaymentInfo = findViewById(R.id.tvPaymentInfo)
        tvCompletedAt = findViewById(R.id.tvCompletedAt)

        tvPartner = findViewById(R.id.tvPartner)
        tvPartnerName = findViewById(R.id.tvPartnerName)
        tvPartnerRating = findViewById(R.id.tvPartnerRating)
        ivPartnerPhoto = findViewById(R.id.ivPartnerPhoto)
        layoutOtpBox = findViewById(R.id.layoutOtpBox)
        tvOtpValue = findViewById(R.id.tvOtpValue)
        btnCallPartner = findViewById(R.id.btnCallPartner)
        cardPartner = findViewById(R.id.cardPartner)

        btnDownloadInvoice = findViewById(R.id.btnDownloadInvoice)
        tvPayableAmount = findViewById(R.id.tvPayableAmount)
        tvInvoicePending = findViewById(R.id.tvInvoicePending)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        findViewById<ImageView>(R.id.btnNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        findViewById<ImageView>(R.id.btnCart).setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }
        txtCartBadge = findViewById(R.id.txtCartBadge)
        // Called here and again in onResume, because the cart can change while another screen is
        // on top.
        updateCartBadge()

        cardEstimate = findViewById(R.id.cardEstimate)
        tvEstimateAmount = findViewById(R.id.tvEstimateAmount)
        tvEstimateStatus = findViewById(R.id.tvEstimateStatus)
        btnViewEstimate = findViewById(R.id.btnViewEstimate)

        // The button, the status line and the whole card all lead to the same sheet.
        btnViewEstimate.setOnClickListener { openEstimateDetails() }
        tvEstimateStatus.setOnClickListener { openEstimateDetails() }
        cardEstimate.setOnClickListener { openEstimateDetails() }

        bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
        bookingCode = intent.getStringExtra(EXTRA_BOOKING_CODE) ?: ""
        openEstimateOnLoad = intent.getBooleanExtra(EXTRA_OPEN_ESTIMATE, false)

        // A code gives a label such as "Booking: AB12". With no code the label uses the id, for
        // example "Booking: #42", which stays "Booking: #0" until a poll supplies the id.
        tvBookingCode.text = if (bookingCode.isNotBlank()) "Booking: $bookingCode" else "Booking: #$bookingId"

        // Placeholder state shown until the first poll response arrives. The estimate card and
        // call button start hidden.
        setStatusUi("pending", partnerAssigned = false)
        tvPartner.text = "Partner: not assigned yet"
        cardEstimate.visibility = View.GONE
        btnCallPartner.visibility = View.GONE

        btnBack.setOnClickListener { finish() }

        // Each bottom-nav target finishes this screen after starting the next one, which also
        // stops polling through onDestroy.
        navHome.setOnClickListener { startActivity(Intent(this, HomeActivity::class.java)); finish() }
        navBookings.setOnClickListener { startActivity(Intent(this, BookingsActivity::class.java)); finish() }
        navRent.setOnClickListener { startActivity(Intent(this, RentActivity::class.java)); finish() }
        navProfile.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)); finish() }

        // Guarded against a blank number. The button itself is kept hidden by every poll.
        btnCallPartner.setOnClickListener {
            val number = partnerMobile.trim()
            if (number.isBlank()) {
                Toast.makeText(this, "Partner number not available", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(number)
            startActivity(intent)
        }

        // Builds an invoice PDF URL from the stored user id plus the booking id, or else the
        // booking code. A toast is shown when neither is usable.
        btnDownloadInvoice.setOnClickListener {
            val userId = prefs.getInt("user_id", 0)
            if (userId <= 0) {
                Toast.makeText(this, "Invoice not available", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val base = "https://portal.example/api/".trimEnd(*charArrayOf())
            // A positive id wins: id 42 sends booking_id=42. With id 0 and code "AB12",
            // booking_code=AB12 is sent instead.
            val url = when {
                bookingId > 0 -> "$base/invoice_pdf.php?user_id=$userId&booking_id=$bookingId"
                else -> {
                    val code = bookingCode.trim()
                    if (code.isBlank()) {
                        Toast.makeText(this, "Invoice not available", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    "$base/invoice_pdf.php?user_id=$userId&booking_code=$code"
                }
            }

            // Queues the PDF with the system DownloadManager. If building or queueing the request
            // throws, the URL is instead handed to an app that handles ACTION_VIEW.
            try {
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType("application/pdf")
                request.setTitle("Invoice")
                request.setDescription("Downloading invoice")
                request.setAllowedOverMetered(true)
                request.setAllowedOverRoaming(true)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                // The file name prefers the booking code, so the same booking can produce
                // different names before and after the code is known.
                val fileName = if (bookingCode.isNotBlank()) {
                    "TaldaTix_Invoice_${bookingCode}.pdf"
                } else {
                    "TaldaTix_Invoice_${bookingId}.pdf"
                }
                // Saved into the shared Downloads folder under the chosen file name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                dm.enqueue(request)
                Toast.makeText(this, "Downloading invoice...", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                // fallback: open in browser
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }

        // Polling starts after every view is bound. The first fetch runs on the next main-loop
        // pass, once onCreate has returned.
        startPolling(userId)

        // Opened after 1500 ms. Any exception thrown while opening is swallowed, so the screen
        // keeps running.
        if (openEstimateOnLoad) {
            handler.postDelayed({
                try {
                    openEstimateDetails()
                } catch (_: Throwable) {
                }
            }, 1500)
        }
    }

    /**
     * Makes sure a booking id is known, then shows the estimate. With no id it first looks the
     * booking up by its code and stores the resolved id before opening the sheet. It returns
     * silently when no user id is stored.
     */
    private fun openEstimateDetails() {
        val userId = prefs.getInt("user_id", 0)
        if (userId <= 0) return

        if (bookingId > 0) {
            showEstimateDetails(userId)
            return
        }

        val code = bookingCode.trim()
        if (code.isBlank()) {
            Toast.makeText(this, "Booking id not found. Please reopen booking.", Toast.LENGTH_SHORT).show()
            return
        }

        // Lookup by code only. The response is used just for its booking id here; the screen is
        // not redrawn from it.
        api.getBookingStatus(userId, bookingId = null, bookingCode = code)
            .enqueue(object : Callback<BookingStatusResponse> {
                override fun onResponse(call: Call<BookingStatusResponse>, response: Response<BookingStatusResponse>) {
                    val body = response.body()
                    val resolvedId = body?.booking?.id ?: 0
                    // Needs an HTTP success, a body, the success flag and a positive id. Anything
                    // less shows the server message or a generic retry text.
                    if (response.isSuccessful && body != null && body.success && resolvedId > 0) {
                        // Storing the id here also makes the following polls and estimate calls
                        // send the id instead of the code.
                        bookingId = resolvedId
                        showEstimateDetails(userId)
                    } else {
                        Toast.makeText(
                            this@BookingStatusActivity,
                            body?.message ?: "Unable to load booking. Try again.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<BookingStatusResponse>, t: Throwable) {
                    Toast.makeText(this@BookingStatusActivity, "Network error. Try again.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Removing the loop stops new polls. Calls already queued still deliver, which is why
     * fetchStatus checks isDestroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopPolling()
    }

    override fun onResume() {
        super.onResume()
        updateCartBadge()
    }

    /**
     * A total of zero or less hides the badge; otherwise it shows the count as text.
     */
    private fun updateCartBadge() {
        val total = CartManager.getTotalQty(this)
        if (total > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = total.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    /**
     * Only one loop can run, because any earlier loop is removed first. Each run queues a status
     * request and reposts itself 5000 ms later without waiting for the answer. The first run is
     * posted without delay.
     */
    private fun startPolling(userId: Int) {
        stopPolling()
        pollRunnable = object : Runnable {
            override fun run() {
                fetchStatus(userId)
                handler.postDelayed(this, 5000)
            }
        }
        handler.post(pollRunnable!!)
    }

    /**
     * Safe to call when no loop exists. Clearing the field lets a later startPolling begin fresh.
     */
    private fun stopPolling() {
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun fetchStatus(userId: Int) {
        // Sends the id once known, otherwise the code from the intent. Exactly one of the two is
        // sent each time.
        val call = if (bookingId > 0) {
            api.getBookingStatus(userId, bookingId, bookingCode = null)
        } else {
            api.getBookingStatus(userId, bookingId = null, bookingCode = bookingCode)
        }

        call.enqueue(object : Callback<BookingStatusResponse> {
            override fun onResponse(call: Call<BookingStatusResponse>, response: Response<BookingStatusResponse>) {
                val body = response.body()
                // An answer that arrives after the screen is gone has nothing left to show on.
                if (!response.isSuccessful || body == null || !body.success || isDestroyed) return
                // A successful body without a booking leaves the screen unchanged until the next
                // poll.
                val booking = body.booking ?: return

                // The id is adopted only once, from the first response with a positive id. Later
                // responses never replace it.
                if (bookingId <= 0 && booking.id > 0) {
                    bookingId = booking.id
                    // Only the id-based label is rewritten. A label built from a code stays as it
                    // is.
                    if (bookingCode.isBlank()) {
                        tvBookingCode.text = "Booking: #$bookingId"
                    }
                }

                // Must run before the hint steps below. setStatusUi writes its own hint, and the
                // cancel-reason and partner hints then overwrite it.
                setStatusUi(booking.status ?: "pending", partnerAssigned = booking.partner_id != null)

                // OTP box: show only when waiting for OTP confirmation
                val partnerAssigned = booking.partner_id != null
                // Normalised copy of the status used for the checks below. For example, "
                // Start_Pending " becomes "start_pending".
                val statusKey = (booking.status ?: "").trim().lowercase()
                val otp = (booking.job_start_otp ?: "").trim()
                // All four conditions must hold, and "0" counts as no OTP. For example, an
                // assigned partner, status start_pending and OTP "4821" shows the box, while OTP
                // "0" hides it.
                val showOtp = partnerAssigned && statusKey == "start_pending" && otp.isNotBlank() && otp != "0"
                layoutOtpBox.visibility = if (showOtp) View.VISIBLE else View.GONE
                if (showOtp) {
                    tvOtpValue.text = otp
                }

                // Show cancel reason (if any) for cancelled bookings
                run {
                    // Accepts both spellings of cancelled. With a reason "No show" the hint reads
                    // "Booking cancelled. Reason: No show"; a blank reason keeps the hint from
                    // setStatusUi.
                    val cr = (booking.cancel_reason ?: "").trim()
                    if ((statusKey == "cancelled" || statusKey == "canceled") && cr.isNotBlank()) {
                        tvHint.visibility = View.VISIBLE
                        tvHint.text = "Booking cancelled. Reason: $cr"
                    }
                }

                // Booking financial summary
                run {
                    val workName = (booking.service_name ?: "").trim()
                    // Once a completed booking's estimate summary is applied, its work and total stay.
                    if (summaryEstimateAppliedId == null) tvWorkDetails.text = if (workName.isNotBlank()) "Work: $workName" else "Work: -"

                    val date = (booking.scheduled_date ?: "").trim()
                    val time = (booking.scheduled_time ?: "").trim()
                    // A time without a date is not shown. For example, date "2 Mar" with a blank
                    // time gives "Date/Time: 2 Mar".
                    val dt = when {
                        date.isNotBlank() && time.isNotBlank() -> "Date/Time: $date $time"
                        date.isNotBlank() -> "Date/Time: $date"
                        else -> "Date/Time: -"
                    }
                    tvBookingSchedule.text = dt

                    // Blank parts are dropped before joining. For example, "12 Main St", "" and
                    // "560001" give "12 Main St, 560001".
                    val addr = listOf(
                        (booking.address ?: "").trim(),
                        (booking.city ?: "").trim(),
                        (booking.pincode ?: "").trim()
                    ).filter { it.isNotBlank() }.joinToString(", ")
                    tvBookingAddress.text = if (addr.isNotBlank()) "Address: $addr" else "Address: -"

                    val total = booking.total_amount
                    if (summaryEstimateAppliedId == null) tvBookingTotal.text = if (total != null) "Total: ₹${String.format("", total)}" else "Total: -"

                    val method = (booking.payment_method ?: "").trim()
                    val ps = (booking.payment_status ?: "").trim()
                    // For example, "UPI" and "paid" give "Payment: UPI (paid)", and a blank method
                    // gives "Payment: -" even when a status exists.
                    tvPaymentInfo.text = when {
                        method.isNotBlank() && ps.isNotBlank() -> "Payment: $method ($ps)"
                        method.isNotBlank() -> "Payment: $method"
                        else -> "Payment: -"
                    }

                    val completedAt = (booking.completed_at ?: "").trim()
                    tvCompletedAt.text = if (completedAt.isNotBlank()) "Completed at: $completedAt" else "Completed at: -"
                }

                // Saved for applyEstimateSummaryForCompleted, which runs later in this same
                // response.
                lastEstimateId = booking.estimate_id
                lastEstimateStatus = booking.estimate_status?.trim()?.lowercase()

                // Estimate (from status endpoint)
                run {
                    val estimateAmount = booking.estimate_amount
                    val estimateStatus = (booking.estimate_status ?: "").trim().lowercase()
                    // The card appears when there is an estimate id above zero or any estimate
                    // amount. A null id with an amount of 0 still counts.
                    val hasEstimate = (booking.estimate_id ?: 0) > 0 || estimateAmount != null
                    cardEstimate.visibility = if (hasEstimate) View.VISIBLE else View.GONE
                    if (hasEstimate) {
                        tvEstimateAmount.text = if (estimateAmount != null) {
                            "Estimate received: ₹$estimateAmount"
                        } else {
                            "Estimate received"
                        }
                        // Only the status "accepted" changes the wording. Every other status,
                        // including a missing one, invites the user to view and accept.
                        tvEstimateStatus.text = if (estimateStatus == "accepted") {
                            "Status: Accepted"
                        } else {
                            "Tap to view & accept"
                        }
                        btnViewEstimate.text = if (estimateStatus == "accepted") "View estimate" else "View & accept"
                    }
                }

                // Defaults to "Partner" when the server gives no partner name.
                var name = "Partner"
                val partnerId = booking.partner_id
                if (partnerId == null) {
                    tvPartner.text = "Partner: not assigned yet"
                    partnerMobile = ""
                    tvPartnerName.text = "Partner"
                    tvPartnerRating.text = "Rating: -"
                    ivPartnerPhoto.setImageResource(R.mipmap.ic_launcher)
                    btnCallPartner.visibility = View.GONE
                    // Also hidden by the OTP check above; kept hidden here whenever no partner is
                    // set.
                    layoutOtpBox.visibility = View.GONE
                } else {
                    name = booking.partner_name ?: name

                    // Cleared even when a partner is assigned, so the call handler always finds a
                    // blank number.
                    partnerMobile = ""
                    tvPartner.text = "Partner: $name"
                    btnCallPartner.visibility = View.GONE

                    tvPartnerName.text = name
                    val rating = booking.partner_rating
                    // Debug log of the partner fields on every poll that has a partner.
                    Log.d("BookingStatus", "partner_id=$partnerId partner_rating=$rating status=${booking.status}")
                    tvPartnerRating.text = if (rating != null) {
                        "Rating: ${String.format("", rating)}"
                    } else {
                        "Rating: -"
                    }

                    val photoRaw = (booking.partner_photo ?: "").trim()
                    if (photoRaw.isNotBlank()) {
                        // A value starting with http is used as given. Any other value is treated
                        // as a path and joined to the API base.
                        val photoUrl = if (photoRaw.startsWith("http")) {
                            photoRaw
                        } else {
                            "https://portal.example/api/".trimEnd(*charArrayOf()) + "/" + photoRaw.trimStart(*charArrayOf())
                        }
                        // Circular crop, with the launcher icon shown while loading and when
                        // loading fails.
                        Glide.with(this@BookingStatusActivity)
                            .load(photoUrl)
                            .circleCrop()
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .into(ivPartnerPhoto)
                    } else {
                        ivPartnerPhoto.setImageResource(R.mipmap.ic_launcher)
                    }

                    // These hints overwrite the status hint. When both apply, "Job completed" wins
                    // because it is written last.
                    if (booking.estimate_amount != null) {
                        tvHint.visibility = View.VISIBLE
                        tvHint.text = "Estimate received"
                    }

                    if (!booking.completed_at.isNullOrBlank()) {
                        tvHint.visibility = View.VISIBLE
                        tvHint.text = "Job completed"
                    }
                }

                // Invoice button visibility
                val completed = statusKey == "completed" || !booking.completed_at.isNullOrBlank()
                val invoiceId = booking.invoice_id ?: 0
                val hasInvoice = invoiceId > 0

                // Payable amount (uses invoice total when available)
                if (hasInvoice) {
                    // Uses the invoice total, or else the estimate amount, and is shown only when
                    // an invoice id exists. For example, invoice total null with estimate 1200.0
                    // shows "Payable amount: ₹1200.0".
                    val payable = (booking.invoice_total_amount ?: booking.estimate_amount)?.toString()?.trim() ?: ""
                    if (payable.isNotBlank() && payable != "null") {
                        tvPayableAmount.visibility = View.VISIBLE
                        tvPayableAmount.text = "Payable amount: ₹$payable"
                    } else {
                        tvPayableAmount.visibility = View.GONE
                    }
                } else {
                    tvPayableAmount.visibility = View.GONE
                }

                // Partner card shown once a partner is assigned; call button stays hidden
                cardPartner.visibility = if (partnerAssigned) View.VISIBLE else View.GONE
                // Kept hidden regardless of the partner state.
                btnCallPartner.visibility = View.GONE

                // The download button appears as soon as the booking is completed, even before an
                // invoice exists. In that case the pending-invoice text is shown beside it.
                if (completed) {
                    btnDownloadInvoice.visibility = View.VISIBLE
                    btnDownloadInvoice.isEnabled = true
                    btnDownloadInvoice.alpha = 1.0f
                    tvInvoicePending.visibility = if (hasInvoice) View.GONE else View.VISIBLE
                } else {
                    btnDownloadInvoice.visibility = View.GONE
                    btnDownloadInvoice.isEnabled = false
                    btnDownloadInvoice.alpha = 0.6f
                    tvInvoicePending.visibility = View.GONE
                }

                // Completed state: no estimate UI.
                if (completed) {
                    // Overrides the estimate-card visibility set earlier in this response.
                    cardEstimate.visibility = View.GONE

                    // After completion, show final service summary (parts/services) instead of estimate.
                    val uid = prefs.getInt("user_id", 0)
                    // The summary fetch needs a resolved booking id, because the estimate endpoint
                    // takes only the id.
                    if (uid > 0 && bookingId > 0) {
                        applyEstimateSummaryForCompleted(uid)
                    }
                } else {
                    // Same rule as the estimate block above, applied again for bookings that are
                    // not completed.
                    val estimateAmount = booking.estimate_amount
                    val hasEstimate = (booking.estimate_id ?: 0) > 0 || estimateAmount != null
                    cardEstimate.visibility = if (hasEstimate) View.VISIBLE else View.GONE
                }

                // One-time rating prompt after completion
                val needsRating = booking.rating_given == false
                if (completed && needsRating) {
                    // Remembers the last booking that was prompted, across launches, so each poll
                    // does not reopen the rating screen. Only one id is kept: after bookings A
                    // then B have been prompted, A can be prompted again.
                    val prefsKey = "last_rating_prompt_booking_id"
                    val p = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
                    val last = p.getInt(prefsKey, 0)
                    if (bookingId > 0 && last != bookingId) {
                        // Written before starting the rating screen, so the next poll five seconds
                        // later already sees the stored id.
                        p.edit().putInt(prefsKey, bookingId).apply()
                        val i = Intent(this@BookingStatusActivity, MyRatingActivity::class.java)
                        i.putExtra("EXTRA_BOOKING_ID", bookingId)
                        i.putExtra("EXTRA_FROM_PROMPT", true)
                        startActivity(i)
                    }
                }
            }

            // Network failures are ignored; the next tick simply tries again.
            override fun onFailure(call: Call<BookingStatusResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Runs on every poll of a completed booking. It skips the request only when the latest
     * estimate id is positive and already applied. For example, lastEstimateId 7 with
     * summaryEstimateAppliedId 7 returns at once, while a null or zero id fetches on every poll.
     */
    private fun applyEstimateSummaryForCompleted(userId: Int) {
        val estimateId = lastEstimateId ?: 0
        if (estimateId > 0 && summaryEstimateAppliedId == estimateId) return

        api.getBookingEstimate(userId, bookingId)
            .enqueue(object : Callback<GetBookingEstimateResponse> {
                override fun onResponse(
                    call: Call<GetBookingEstimateResponse>,
                    response: Response<GetBookingEstimateResponse>
                ) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) return
                    val est: BookingEstimateDto = body.estimate ?: return

                    // Marking the estimate as applied freezes the work and total lines against
                    // later polls, even if neither value below is set.
                    summaryEstimateAppliedId = est.id
                    val items: List<BookingEstimateItemDto> = est.items ?: emptyList()

                    // Each item contributes its service name, or else its part name, and items
                    // with neither are dropped. For example, "Wiring", part "Switch" and "Wiring"
                    // again give "Work: Wiring, Switch" after distinct().
                    val names = items.mapNotNull { it ->
                        val svc = it.service_name?.trim().orEmpty()
                        if (svc.isNotBlank()) return@mapNotNull svc
                        val part = it.part_name?.trim().orEmpty()
                        part.takeIf { it.isNotBlank() }
                    }

                    // An empty list leaves the work line as the poll wrote it.
                    if (names.isNotEmpty()) {
                        tvWorkDetails.text = "Work: ${names.distinct().joinToString(", ")}"
                    }

                    val total = est.total_amount
                    // A null total leaves the poll's total line in place.
                    if (total != null) {
                        tvBookingTotal.text = "Total: ₹${String.format("", total)}"
                    }
                }

                override fun onFailure(call: Call<GetBookingEstimateResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Maps a status to badge text, badge colour and hint text. Matching ignores case and
     * surrounding spaces, and any unknown or empty status is shown as Pending. The spinner shows
     * while no partner is assigned and the booking is neither cancelled nor completed. Every
     * branch has a non-blank hint, so the hint ends up visible.
     */
    private fun setStatusUi(status: String, partnerAssigned: Boolean) {
        val st = status.trim().lowercase()

        val (badgeText, badgeColorRes, hintText) = when (st) {
            "assigned" -> Triple("Assigned", R.color.mf_secondary, "Partner assigned. Waiting for acceptance.")
            "accepted" -> Triple("Accepted", R.color.mf_secondary, "Partner accepted your booking.")
            "arrived" -> Triple("Partner Arrived", R.color.mf_secondary, "Partner has arrived at your location.")
            "in_progress" -> Triple("In progress", R.color.mf_secondary, "Service is in progress.")
            "start_pending" -> Triple("OTP Required", R.color.mf_secondary, "Please share the OTP with partner to start the job.")
            "completed" -> Triple("Completed", R.color.mf_success, "Booking completed.")
            "cancelled" -> Triple("Cancelled", R.color.mf_danger, "Booking cancelled.")
            "searching" -> Triple("Searching", R.color.mf_primary, "Please wait while we assign a partner.")
            else -> Triple("Pending", R.color.mf_primary, "Please wait while we assign a partner.")
        }

        tvStatus.text = "Status: $badgeText"
        tvStatusBadge.text = badgeText
        val color = ContextCompat.getColor(this, badgeColorRes)
        // Tints the existing badge background instead of replacing it, so its shape stays.
        ViewCompat.setBackgroundTintList(tvStatusBadge, ColorStateList.valueOf(color))
        tvStatusBadge.setTextColor(ContextCompat.getColor(this, R.color.white))

        val searching = !partnerAssigned && st != "cancelled" && st != "completed"
        progressSearching.visibility = if (searching) View.VISIBLE else View.GONE
        tvHint.visibility = if (searching || hintText.isNotBlank()) View.VISIBLE else View.GONE
        tvHint.text = hintText
    }

    /**
     * Fetches the estimate by booking id and shows it in a bottom sheet with one row per item. The
     * sheet offers accept and reject only for an estimate with status "sent". A missing estimate
     * or a failed call shows a toast instead.
     */
    private fun showEstimateDetails(userId: Int) {
        api.getBookingEstimate(userId, bookingId)
            .enqueue(object : Callback<GetBookingEstimateResponse> {
                override fun onResponse(call: Call<GetBookingEstimateResponse>, response: Response<GetBookingEstimateResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success) {
                        val est = body.estimate ?: run {
                            Toast.makeText(this@BookingStatusActivity, "Estimate not available yet.", Toast.LENGTH_SHORT).show()
                            return
                        }

                        val items: List<BookingEstimateItemDto> = est.items ?: emptyList()

                        val itemsText = buildString {
                            items.forEach { it ->
                                val name = it.part_name ?: "Part"
                                val qty = it.qty ?: 0.0
                                val unit = it.unit?.takeIf { u -> u.isNotBlank() }.orEmpty()
                                val total = it.line_total ?: 0.0
                                append("- ")
                                append(name)
                                append("")
                                append(qty)
                                if (unit.isNotBlank()) {
                                    append(" ")
                                    append(unit)
                                }
                                append("")
                                append(total)
                                append("\n")
                            }

                            val note = est.note?.takeIf { it.isNotBlank() }
                            if (!note.isNullOrBlank()) {
                                append("\nNote: ")
                                append(note)
                                append("\n")
                            }
                        }

                        val estStatus = (est.status ?: "").trim().lowercase()
                        // Any other status, such as accepted or rejected, gives a read-only sheet.
                        val canAccept = estStatus == "sent"
                        val sheet = BottomSheetDialog(this@BookingStatusActivity)
                        // Inflated with no parent, because the sheet becomes its parent in
                        // setContentView.
                        val sheetView = layoutInflater.inflate(R.layout.bottomsheet_estimate_details, null)

                        val itemsContainer = sheetView.findViewById<LinearLayout>(R.id.itemsContainer)
                        val tvNote = sheetView.findViewById<TextView>(R.id.tvEstimateNote)
                        val tvTotal = sheetView.findViewById<TextView>(R.id.tvEstimateTotal)
                        val btnClose = sheetView.findViewById<View>(R.id.btnSheetClose)
                        val btnAccept = sheetView.findViewById<View>(R.id.btnAccept)
                        val btnReject = sheetView.findViewById<View>(R.id.btnReject)

                        // Clears any rows the layout may already hold before the item rows are
                        // added.
                        itemsContainer.removeAllViews()
                        items.forEach { it ->
                            val row = layoutInflater.inflate(R.layout.item_estimate_line, itemsContainer, false)
                            val tvName = row.findViewById<TextView>(R.id.tvItemName)
                            val tvMeta = row.findViewById<TextView>(R.id.tvItemMeta)
                            val tvRowTotal = row.findViewById<TextView>(R.id.tvItemTotal)

                            val itemType = (it.item_type ?: "").trim().lowercase()
                            // An item counts as a service when its type is "service" or its
                            // service_id is non-zero. For example, a null type with service_id 3
                            // is named from service_name, falling back to "Service".
                            val isService = itemType == "service" || (it.service_id ?: 0) != 0
                            val name = if (isService) {
                                it.service_name?.takeIf { n -> n.isNotBlank() } ?: "Service"
                            } else {
                                it.part_name?.takeIf { n -> n.isNotBlank() } ?: "Part"
                            }

                            val qty = it.qty ?: 0.0
                            val unit = it.unit?.takeIf { u -> u.isNotBlank() }
                            val price = it.unit_price ?: 0.0
                            val total = it.line_total ?: 0.0
                            val labour = it.labour_total ?: 0.0

                            tvName.text = name
                            // The labour text is added only when labour is above zero.
                            val labourText = if (labour > 0.0) "  + Labour ₹${String.format("", labour)}" else ""
                            tvMeta.text = if (unit != null) {
                                "$qty $unit$price$labourText"
                            } else {
                                "$qty$price$labourText"
                            }
                            tvRowTotal.text = "$total"

                            itemsContainer.addView(row)
                        }

                        val note = est.note?.takeIf { it.isNotBlank() }
                        if (note != null) {
                            tvNote.visibility = View.VISIBLE
                            tvNote.text = "Note: $note"
                        } else {
                            tvNote.visibility = View.GONE
                        }

                        // A missing total shows 0.0.
                        tvTotal.text = "${est.total_amount ?: 0.0}"

                        btnClose.setOnClickListener { sheet.dismiss() }
                        // Without a sent estimate both action buttons are hidden and no handlers
                        // are attached.
                        if (!canAccept) {
                            btnAccept.visibility = View.GONE
                            btnReject.visibility = View.GONE
                        } else {
                            btnAccept.setOnClickListener {
                                // The sheet closes before the request, and the outcome is reported
                                // only through estimateAnswer.
                                sheet.dismiss()
                                acceptEstimate(userId)
                            }

                            btnReject.setOnClickListener {
                                sheet.dismiss()
                                rejectEstimate(userId)
                            }
                        }

                        sheet.setContentView(sheetView)
                        sheet.show()
                    } else {
                        Toast.makeText(
                            this@BookingStatusActivity,
                            body?.message ?: "Estimate not available yet. (HTTP ${response.code()})",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<GetBookingEstimateResponse>, t: Throwable) {
                    Toast.makeText(this@BookingStatusActivity, "Network error. Try again.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Asks for a rejection reason from a fixed list. "Other" opens a second dialog for typed text,
     * and any other choice is posted at once with that label as the reason.
     */
    private fun rejectEstimate(userId: Int) {
        val reasons = arrayOf(
            "High price",
            "Not required now",
            "Will do later",
            "Other"
        )

        AlertDialog.Builder(this)
            .setTitle("Reject estimate")
            .setItems(reasons) { d, which ->
                d.dismiss()

                // getOrNull keeps an out-of-range index from throwing, turning it into a blank
                // selection.
                val selected = reasons.getOrNull(which).orEmpty()
                if (selected == "Other") {
                    val input = EditText(this)
                    input.hint = "Reason for rejection"

                    AlertDialog.Builder(this)
                        .setTitle("Reject estimate")
                        .setMessage("Please enter the reason")
                        .setView(input)
                        .setNegativeButton("Cancel") { dd, _ -> dd.dismiss() }
                        .setPositiveButton("Reject") { dd, _ ->
                            val reason = input.text?.toString()?.trim().orEmpty()
                            // A blank typed reason shows a toast and sends nothing.
                            if (reason.isBlank()) {
                                Toast.makeText(this, "Please enter a reason", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            dd.dismiss()

                            api.rejectEstimate(userId, RejectEstimateRequest(booking_id = bookingId, reason = reason))
                                .enqueue(estimateAnswer("reject"))
                        }
                        .show()

                    // The typed-reason dialog handles sending, so the list handler stops here.
                    return@setItems
                }

                if (selected.isBlank()) {
                    Toast.makeText(this, "Please select a reason", Toast.LENGTH_SHORT).show()
                    return@setItems
                }

                // Sends the chosen label, for example "High price", as the reason.
                api.rejectEstimate(userId, RejectEstimateRequest(booking_id = bookingId, reason = selected))
                    .enqueue(estimateAnswer("reject"))
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Posts acceptance for the current booking id with no confirmation step.
     */
    private fun acceptEstimate(userId: Int) {
        api.acceptEstimate(userId, AcceptEstimateRequest(booking_id = bookingId))
            .enqueue(estimateAnswer("accept"))
    }

    /** A refused or failed accept or reject is told to the user; an accepted one shows with the next poll. */
    private fun estimateAnswer(action: String) = object : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            val body = response.body()
            // Success shows nothing here; the next poll redraws the estimate card with the new
            // status.
            if (!response.isSuccessful || body == null || !body.success) {
                Toast.makeText(this@BookingStatusActivity, body?.message ?: "Unable to $action the estimate. Try again.", Toast.LENGTH_SHORT).show()
            }
        }

        // Covers transport failures, as opposed to a refusal in the response body.
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            Toast.makeText(this@BookingStatusActivity, "Network error. Try again.", Toast.LENGTH_SHORT).show()
        }
    }
}
