/*
 * Lets a signed-in user choose start and end dates and a daily, monthly or yearly plan for one
 * rent item, shows a price summary, and passes the chosen terms on to AddressSlotActivity. The
 * item's id, name, daily price and deposit arrive as intent extras and seed a local estimate of
 * daily price times days plus deposit. Whenever both dates are set, or the plan changes, a quote
 * is requested from the server. A successful quote replaces the rent and deposit figures until a
 * later date or plan change discards it through dropQuote. The confirm button carries whichever
 * figures are current at that moment.
 */
package com.taldatix.user.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.taldatix.user.R
import com.taldatix.user.network.RentQuoteRequest
import com.taldatix.user.network.RentQuoteResponse
import com.taldatix.user.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RentCheckoutActivity : AppCompatActivity() {

    private val api = RetrofitClient.api
    // Dates go to the server in ASCII digits whatever the device's locale.
    private val fmtApi = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Dates shown to the user follow the device locale, while fmtApi keeps the stored strings
     * fixed.
     */
    private val fmtUi = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    private lateinit var tvStartDate: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var spinnerPlanType: Spinner


    private lateinit var cardDepositHighlight: View
    private lateinit var txtDepositHighlight: TextView
    private lateinit var txtItemName: TextView
    private lateinit var txtItemPrices: TextView
    private lateinit var txtItemDeposit: TextView
    private lateinit var txtDepositRuleInfo: TextView
    private lateinit var txtTotalDays: TextView
    private lateinit var txtRentAmount: TextView
    private lateinit var txtDeposit: TextView
    private lateinit var rowDepositSavings: View
    private lateinit var txtDepositSavings: TextView
    private lateinit var txtTotalAmount: TextView
    private lateinit var tvToPay: TextView
    private lateinit var btnConfirm: Button

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    /**
     * Item data copied from the intent in onCreate; deposit is the only one that a quote later
     * overwrites.
     */
    private var rentItemId: Int = 0
    private var itemName: String = ""
    private var dailyPrice: Double = 0.0
    private var deposit: Double = 0.0
    private var oneTimePrice: Double = 0.0

    /**
     * Both dates are kept as yyyy-MM-dd strings made by fmtApi and are parsed back with it
     * whenever a day count is needed.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    private var planType: String = "daily"
    /**
     * Quote state: while hasQuote is true, quoteRentAmount replaces the daily-price estimate;
     * appliedRuleMin and appliedRuleMax drive the deposit rule line.
     */
    private var hasQuote: Boolean = false
    private var quoteRentAmount: Double = 0.0
    private var baseDeposit: Double = 0.0
    private var depositSavings: Double = 0.0
    private var appliedRuleMin: Int? = null
    private var appliedRuleMax: Int? = null

    companion object {
        const val EXTRA_RENT_ITEM_ID = "EXTRA_RENT_ITEM_ID"
        const val EXTRA_RENT_ITEM_NAME = "EXTRA_RENT_ITEM_NAME"
        const val EXTRA_RENT_DAILY_PRICE = "EXTRA_RENT_DAILY_PRICE"
        const val EXTRA_RENT_ONE_TIME_PRICE = "EXTRA_RENT_ONE_TIME_PRICE"
        const val EXTRA_RENT_DEPOSIT = "EXTRA_RENT_DEPOSIT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)
        // The session check runs before setContentView, and the early return stops any lateinit
        // view from being touched when the user is sent to login.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_rent_checkout)
        supportActionBar?.hide()

        val bottomBar = findViewById<View>(R.id.bottomBarRoot)
        // The layout's own bottom padding is read once, so each insets pass sets the padding to
        // that base plus the system bar height rather than adding to it again.
        val baseBottomBar = bottomBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, baseBottomBar + sys.bottom)
            insets
        }

        rentItemId = intent.getIntExtra(EXTRA_RENT_ITEM_ID, 0)
        itemName = intent.getStringExtra(EXTRA_RENT_ITEM_NAME) ?: ""
        dailyPrice = intent.getDoubleExtra(EXTRA_RENT_DAILY_PRICE, 0.0)
        oneTimePrice = intent.getDoubleExtra(EXTRA_RENT_ONE_TIME_PRICE, 0.0)
        deposit = intent.getDoubleExtra(EXTRA_RENT_DEPOSIT, 0.0)

        // An id of 0 or less or a blank name means the caller did not supply the item, so the
        // screen closes before any view is bound.
        if (rentItemId <= 0 || itemName.isBlank()) {
            Toast.makeText(this, "Invalid rent item", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val btnBack = findViewById<View>(R.id.btnBack)
        btnBack.setOnClickListener { finish() }

        tvStartDate = findViewById(R.id.tvStartDate)
        tvEndDate = findViewById(R.id.tvEndDate)
        spinnerPlanType = findViewById(R.id.spinnerPlanType)


        cardDepositHighlight = findViewById(R.id.cardDepositHighlight)
        txtDepositHighlight = findViewById(R.id.txtDepositHighlight)
        txtItemName = findViewById(R.id.txtItemName)
        txtItemPrices = findViewById(R.id.txtItemPrices)
        txtItemDeposit = findViewById(R.id.txtItemDeposit)
        txtDepositRuleInfo = findViewById(R.id.txtDepositRuleInfo)
        txtTotalDays = findViewById(R.id.txtTotalDays)
        txtRentAmount = findViewById(R.id.txtRentAmount)
        txtDeposit = findViewById(R.id.txtDeposit)
        rowDepositSavings = findViewById(R.id.rowDepositSavings)
        txtDepositSavings = findViewById(R.id.txtDepositSavings)
        txtTotalAmount = findViewById(R.id.txtTotalAmount)
        tvToPay = findViewById(R.id.tvToPay)
        btnConfirm = findViewById(R.id.btnConfirm)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        // Each bottom-nav target replaces this screen, and any unconfirmed selection is lost.
        navHome.setOnClickListener { startActivity(Intent(this, HomeActivity::class.java)); finish() }
        navBookings.setOnClickListener { startActivity(Intent(this, BookingsActivity::class.java)); finish() }
        navRent.setOnClickListener { startActivity(Intent(this, RentActivity::class.java)); finish() }
        navProfile.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)); finish() }

        // Labels and the zero-day summary are filled first. Once the spinner is laid out it
        // usually reports its initial position 0, which runs the listener with the daily plan.
        bindItemInfo()
        updateSummary()
        setupPlanSelector()

        tvStartDate.setOnClickListener { pickStartDate() }
        tvEndDate.setOnClickListener { pickEndDate() }

        btnConfirm.setOnClickListener { submitBooking() }
    }

    private fun bindItemInfo() {
        txtItemName.text = itemName
        txtItemPrices.text = "₹${String.format("%.0f", dailyPrice)}/day"
        txtItemDeposit.text = "Security deposit: ₹${String.format("%.0f", deposit)}"
        txtDepositRuleInfo.visibility = View.GONE
        rowDepositSavings.visibility = View.GONE

        txtDepositHighlight.text = "6+ months booking pe Deposit ₹0"
        cardDepositHighlight.visibility = View.VISIBLE
    }

    /**
     * Maps the plan to the unit word used in the deposit rule text.
     */
    private fun unitLabel(): String {
        return when (planType) {
            "monthly" -> "months"
            "yearly" -> "years"
            else -> "days"
        }
    }

    private fun renderRuleInfo() {
        val min = appliedRuleMin
        val max = appliedRuleMax
        // Without a quote, or when the quote carried no rule minimum, the rule line stays hidden.
        if (!hasQuote || min == null) {
            txtDepositRuleInfo.visibility = View.GONE
            return
        }
        val unit = unitLabel()
        val dep = "₹${String.format("%.0f", deposit)}"
        // With min 6, max 12 and the monthly plan the line reads "6–12 months". A null or zero max
        // gives "6+ months".
        val range = if (max != null && max > 0) "$min–$max $unit" else "$min+ $unit"
        txtDepositRuleInfo.text = "$dep deposit for $range"
        txtDepositRuleInfo.visibility = View.VISIBLE
    }

    private fun setupPlanSelector() {
        val options = listOf("Daily", "Monthly", "Yearly")
        spinnerPlanType.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options)
        spinnerPlanType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions follow the order of options above: 0 Daily, 1 Monthly, 2 Yearly.
                planType = when (position) {
                    1 -> "monthly"
                    2 -> "yearly"
                    else -> "daily"
                }
                // A quote for another plan no longer applies: the local estimate with the item's
                // deposit is shown at once, and the quote, if both dates exist, refines it when it
                // returns.
                dropQuote()
                updateSummary()
                requestQuoteIfReady()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Forgets the last quote: the item's own deposit comes back and the rule and saving rows hide. */
    private fun dropQuote() {
        hasQuote = false
        quoteRentAmount = 0.0
        // Restores the deposit from the same intent extra read in onCreate, undoing any quoted
        // deposit.
        deposit = intent.getDoubleExtra(EXTRA_RENT_DEPOSIT, 0.0)
        baseDeposit = 0.0
        depositSavings = 0.0
        appliedRuleMin = null
        appliedRuleMax = null
        txtDepositRuleInfo.visibility = View.GONE
        rowDepositSavings.visibility = View.GONE
    }

    private fun pickStartDate() {
        val cal = Calendar.getInstance()
        val dp = DatePickerDialog(
            this,
            { _, year, month, day ->
                val sel = Calendar.getInstance().apply { set(year, month, day) }
                startDate = fmtApi.format(sel.time)
                tvStartDate.text = fmtUi.format(sel.time)

                // Reset end date when start changes
                endDate = null
                tvEndDate.text = "End date"
                // The old quote was for the old dates. requestQuoteIfReady then returns at once,
                // because the end date was just cleared.
                dropQuote()
                updateSummary()
                requestQuoteIfReady()
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )
        dp.datePicker.minDate = System.currentTimeMillis() - 1000
        dp.show()
    }

    private fun pickEndDate() {
        val s = startDate
        if (s.isNullOrBlank()) {
            Toast.makeText(this, "Please select start date", Toast.LENGTH_SHORT).show()
            return
        }

        // parse throws on bad input, so runCatching turns that into null and the user gets a
        // message instead.
        val sDate = runCatching { fmtApi.parse(s) }.getOrNull()
        if (sDate == null) {
            Toast.makeText(this, "Invalid start date", Toast.LENGTH_SHORT).show()
            return
        }

        // The earliest end is the day after the start, so any date the picker accepts gives
        // daysBetween at least 1.
        val minEnd = Calendar.getInstance().apply {
            time = sDate
            add(Calendar.DAY_OF_MONTH, 1)
        }

        val dp = DatePickerDialog(
            this,
            { _, year, month, day ->
                val sel = Calendar.getInstance().apply { set(year, month, day) }
                endDate = fmtApi.format(sel.time)
                tvEndDate.text = fmtUi.format(sel.time)
                updateSummary()
                requestQuoteIfReady()
            },
            minEnd.get(Calendar.YEAR),
            minEnd.get(Calendar.MONTH),
            minEnd.get(Calendar.DAY_OF_MONTH)
        )
        dp.datePicker.minDate = minEnd.timeInMillis
        dp.show()
    }

    private fun daysBetween(start: String?, end: String?): Int {
        if (start.isNullOrBlank() || end.isNullOrBlank()) return 0
        val s = runCatching { fmtApi.parse(start) }.getOrNull() ?: return 0
        val e = runCatching { fmtApi.parse(end) }.getOrNull() ?: return 0
        val diff = e.time - s.time
        // Whole-day count by rounding the millisecond gap, e.g. one day apart gives
        // 86,400,000 / 86,400,000 = 1, and a day of 23 or 25 hours at a clock change still counts as
        // one. An unparseable date or an end before the start yields 0, which keeps the confirm
        // button disabled.
        val days = Math.round(diff / (24.0 * 60 * 60 * 1000)).toInt()
        return if (days < 0) 0 else days
    }

    private fun updateSummary() {
        val days = daysBetween(startDate, endDate)
        // Example without a quote: 500 per day over 3 days gives rent 1500. With a deposit of 2000
        // the total is 3500.
        val rent = if (hasQuote) quoteRentAmount else dailyPrice * days
        val total = rent + deposit

        txtTotalDays.text = days.toString()
        txtRentAmount.text = "₹${String.format("%.0f", rent)}"
        txtDeposit.text = "₹${String.format("%.0f", deposit)}"
        txtTotalAmount.text = "₹${String.format("%.0f", total)}"
        tvToPay.text = "To pay ₹${String.format("%.0f", total)}"

        // Confirm is allowed only once the dates span at least one whole day; the quote is not
        // required.
        btnConfirm.isEnabled = days > 0
    }

    private fun requestQuoteIfReady() {
        val s = startDate
        val e = endDate
        // A quote needs both dates. The plan is captured with them so that onResponse can tell
        // whether the selection has changed since the request.
        if (s.isNullOrBlank() || e.isNullOrBlank()) return
        val plan = planType

        api.rentQuote(
            RentQuoteRequest(
                rent_item_id = rentItemId,
                start_date = s,
                end_date = e,
                plan_type = plan
            )
        ).enqueue(object : Callback<RentQuoteResponse> {
            override fun onResponse(call: Call<RentQuoteResponse>, response: Response<RentQuoteResponse>) {
                // A quote for dates or a plan changed since it was asked for is dropped.
                if (s != startDate || e != endDate || plan != planType) return
                val body = response.body()
                // An unsuccessful response, an empty body or success set to false leaves the
                // current figures and rows as they are.
                if (response.isSuccessful && body != null && body.success) {
                    hasQuote = true
                    // Each missing field counts as 0. A missing deposit therefore shows as ₹0
                    // rather than falling back to the item's deposit.
                    quoteRentAmount = body.rent_amount ?: 0.0
                    baseDeposit = body.base_deposit ?: 0.0
                    deposit = body.deposit ?: 0.0
                    depositSavings = body.deposit_savings ?: 0.0
                    appliedRuleMin = body.applied_deposit_rule?.min_duration
                    appliedRuleMax = body.applied_deposit_rule?.max_duration
                    // The item card's deposit line is rewritten with the quoted deposit.
                    // bindItemInfo is not called again, so this text stays until the next
                    // successful quote.
                    txtItemDeposit.text = "Security deposit: ₹${String.format("%.0f", deposit)}"

                    // The savings row appears only for a positive saving; zero or a missing value
                    // hides it.
                    if (depositSavings > 0.0) {
                        rowDepositSavings.visibility = View.VISIBLE
                        txtDepositSavings.text = "₹${String.format("%.0f", depositSavings)}"
                    } else {
                        rowDepositSavings.visibility = View.GONE
                    }

                    // Rule text and summary are redrawn after the state above is set, because both
                    // read hasQuote and the quoted deposit.
                    renderRuleInfo()
                    updateSummary()
                }
            }
            override fun onFailure(call: Call<RentQuoteResponse>, t: Throwable) {
                // keep fallback local calculation
            }
        })
    }

    /**
     * Repeats the session check. A missing user id returns without any message.
     */
    private fun submitBooking() {
        val prefs = getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        if (userId <= 0) return

        val s = startDate
        val e = endDate
        if (s.isNullOrBlank() || e.isNullOrBlank()) {
            Toast.makeText(this, "Please select start and end dates", Toast.LENGTH_SHORT).show()
            return
        }

        // Checked again here because the button's enabled state reflects only the last
        // updateSummary call.
        val days = daysBetween(s, e)
        if (days <= 0) {
            Toast.makeText(this, "End date must be after start date", Toast.LENGTH_SHORT).show()
            return
        }

        // Uses the same rule as updateSummary, so the amount passed on matches the "To pay"
        // figure; coerceAtLeast keeps it from going below zero.
        val rentComputed = if (hasQuote) quoteRentAmount else dailyPrice * days
        val totalNow = (rentComputed + deposit).coerceAtLeast(0.0)

        // The next screen receives the plan, the yyyy-MM-dd dates and the total under literal
        // keys, with EXTRA_RENT_MODE set to true. This screen closes, so going back does not
        // return to it.
        val i = Intent(this, com.taldatix.user.ui.AddressSlotActivity::class.java)
        i.putExtra("EXTRA_RENT_MODE", true)
        i.putExtra("EXTRA_RENT_ITEM_ID", rentItemId)
        i.putExtra("EXTRA_RENT_START_DATE", s)
        i.putExtra("EXTRA_RENT_END_DATE", e)
        i.putExtra("EXTRA_RENT_PLAN_TYPE", planType)
        i.putExtra("EXTRA_RENT_TOTAL_AMOUNT", totalNow)
        startActivity(i)
        finish()
    }
}
