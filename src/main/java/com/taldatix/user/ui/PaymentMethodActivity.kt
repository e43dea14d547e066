/*
 * Checkout screen that turns a booking request, handed in as JSON with a display total, into a
 * server booking paid by cash or wallet. onCreate first requires a stored token and a positive
 * user id, then wires the header and bottom navigation, reads the extras, parses the request and
 * starts an asynchronous wallet-balance lookup. Tapping pay copies the parsed request with the
 * chosen payment method and posts it; success clears the cart and opens the booking status screen,
 * while failure shows the best available error message. The cart badge is refreshed from
 * CartManager on create and on every resume.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.CreateBookingRequest
import com.taldatix.user.network.CreateBookingResponse
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.UserWalletResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentMethodActivity : AppCompatActivity() {

    private lateinit var txtCartBadge: TextView
    private lateinit var tvAmount: TextView
    private lateinit var tvWalletBalance: TextView
    private lateinit var rbCash: RadioButton
    private lateinit var rbWallet: RadioButton
    /**
     * Disabled while a booking call is in flight so repeated taps cannot send duplicate requests;
     * both callbacks re-enable it.
     */
    lateinit var btnPayNow: MaterialButton

    private val api = RetrofitClient.api
    private val gson = Gson()

    /**
     * Only used for the amount label; the booking request sent to the server does not include it.
     */
    private var totalAmount: Double = 0.0
    /**
     * Stays null until the JSON extra is parsed; each pay tap copies it rather than changing it,
     * so a retry starts from the same request.
     */
    private var bookingRequest: CreateBookingRequest? = null

    companion object {
        const val EXTRA_TOTAL_AMOUNT = "EXTRA_TOTAL_AMOUNT"
        const val EXTRA_BOOKING_REQUEST_JSON = "EXTRA_BOOKING_REQUEST_JSON"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        val userId = prefs.getInt("user_id", 0)

        // A missing user id reads as 0, so any value of 0 or below means no logged-in user.
        // Returning before setContentView means no lateinit view is ever touched on this path.
        if (token.isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_payment_method)

        supportActionBar?.hide()

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.btnNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        findViewById<ImageView>(R.id.btnCart).setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }

        txtCartBadge = findViewById(R.id.txtCartBadge)

        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // The original padding is captured once, outside the listener, so repeated inset
        // dispatches do not stack: a base of 8 with a 48 px navigation bar always gives 56, not
        // 104 and then 152.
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

        // Each bottom-nav target finishes this screen after starting, so checkout is not left on
        // the back stack.
        findViewById<TextView>(R.id.navHome).setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.navBookings).setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.navRent).setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.navProfile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
        }

        tvAmount = findViewById(R.id.tvAmount)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        rbCash = findViewById(R.id.rbCash)
        rbWallet = findViewById(R.id.rbWallet)
        btnPayNow = findViewById(R.id.btnPayNow)

        // Read amount + JSON
        totalAmount = intent.getDoubleExtra(EXTRA_TOTAL_AMOUNT, 0.0)
        // "%.0f" rounds to whole rupees, so 249.6 is shown as "Pay ₹250".
        tvAmount.text = "Pay ₹${"%.0f".format(totalAmount)}"

        val reqJson = intent.getStringExtra(EXTRA_BOOKING_REQUEST_JSON)
        // Without request JSON the screen closes before any booking or wallet call is made.
        if (reqJson.isNullOrBlank()) {
            Toast.makeText(this, "Missing booking details", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        bookingRequest = gson.fromJson(reqJson, CreateBookingRequest::class.java)

        // Default selection
        rbCash.isChecked = true

        updateCartBadge()
        loadWalletBalance(userId)

        btnPayNow.setOnClickListener {
            val req = bookingRequest ?: run {
                Toast.makeText(this, "Missing booking details", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Cash is checked by default, so the request says "wallet" only when that button is
            // checked and "cash" in every other case.
            val method = if (rbWallet.isChecked) "wallet" else "cash"
            // copy keeps every other field of the parsed request and replaces only payment_method.
            val finalReq = req.copy(payment_method = method)

            btnPayNow.isEnabled = false
            btnPayNow.text = "Processing..."

            api.createBooking(finalReq).enqueue(object : Callback<CreateBookingResponse> {
                override fun onResponse(
                    call: Call<CreateBookingResponse>,
                    response: Response<CreateBookingResponse>
                ) {
                    // The button is reset before the result is examined, so it is usable again
                    // after a rejected booking; after a success the screen finishes anyway.
                    btnPayNow.isEnabled = true
                    btnPayNow.text = "Confirm & Pay"

                    val body = response.body()
                    if (response.isSuccessful && body != null && body.success) {
                        // Booking succeeded -> clear cart
                        CartManager.clear(this@PaymentMethodActivity)
                        // If backend moved the booking to another slot, tell the user
                        try {
                            val finalDate = body.scheduled_date
                            val finalTime = body.scheduled_time
                            val requestedDate = finalReq.slot.date
                            val requestedTime = finalReq.slot.time
                            // A blank or missing server date or time counts as unchanged. With a
                            // requested time of "10:00" and a returned time of "11:00" the slot
                            // counts as changed; a change to the date alone sets the flag, but no
                            // toast is shown because the next check needs a returned time.
                            val slotChanged = (!finalDate.isNullOrBlank() && finalDate != requestedDate) || (!finalTime.isNullOrBlank() && finalTime != requestedTime)
                            if (slotChanged && !finalTime.isNullOrBlank()) {
                                Toast.makeText(this@PaymentMethodActivity, "Slot changed to $finalTime", Toast.LENGTH_LONG).show()
                            }
                        } catch (_: Throwable) {}


                        val i = Intent(this@PaymentMethodActivity, BookingStatusActivity::class.java)
                        // When the server omits them, the booking id falls back to 0 and the code
                        // to an empty string.
                        i.putExtra("EXTRA_BOOKING_ID", body.booking_id ?: 0)
                        i.putExtra("EXTRA_BOOKING_CODE", body.booking_code ?: "")
                        startActivity(i)
                        finish()
                    } else {
                        // Prefer server error message if available
                        var serverMsg: String? = null
                        try {
                            // The error body is only present for non-2xx responses; a 2xx reply
                            // with success false reaches the message chain through body instead.
                            val raw = response.errorBody()?.string()
                            if (!raw.isNullOrBlank()) {
                                val parsedMessage = JSONObject(raw).optString("message")
                                // optString gives an empty string when "message" is absent, so the
                                // blank check keeps serverMsg null in that case.
                                if (!parsedMessage.isBlank()) serverMsg = parsedMessage
                            }
                        } catch (_: Throwable) {}

                        // Messages are chosen in this order: the parsed body's message, then the
                        // error JSON's message, then fixed text. An HTTP 400 reply of
                        // {"message":"Slot full"} has a null body, so the toast reads "Slot full".
                        val message = body?.message
                            ?: serverMsg
                            ?: "Payment/booking failed"

                        Toast.makeText(this@PaymentMethodActivity, message, Toast.LENGTH_LONG).show()
                    }
                }

                // Reached when no HTTP response is obtained, for example on an I/O failure, so no
                // server message is available.
                override fun onFailure(call: Call<CreateBookingResponse>, t: Throwable) {
                    btnPayNow.isEnabled = true
                    btnPayNow.text = "Confirm & Pay"
                    Toast.makeText(this@PaymentMethodActivity, "Network error", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The cart may have been changed in CartActivity, which is opened from the header, so the
        // badge is recounted whenever this screen returns.
        updateCartBadge()
    }

    private fun updateCartBadge() {
        val totalQty = CartManager.getTotalQty(this)

        // A total of zero or less hides the badge entirely instead of showing "0".
        if (totalQty > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = totalQty.toString()
        } else {
            txtCartBadge.visibility = View.GONE
        }
    }

    /**
     * Runs independently of the pay flow; the balance is only shown and is not compared with
     * totalAmount before a wallet payment is sent.
     */
    private fun loadWalletBalance(userId: Int) {
        // Initial label
        tvWalletBalance.text = "Wallet: loading..."

        api.getUserWallet(userId).enqueue(object : Callback<UserWalletResponse> {
            override fun onResponse(call: Call<UserWalletResponse>, response: Response<UserWalletResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // A success response without a balance is shown as ₹0.
                    val bal = body.balance ?: 0.0
                    tvWalletBalance.text = "Wallet balance: ₹${"%.0f".format(bal)}"
                } else {
                    // Non-2xx codes, a missing body and success false all produce the same label
                    // as a network failure.
                    tvWalletBalance.text = "Wallet: unavailable"
                }
            }

            override fun onFailure(call: Call<UserWalletResponse>, t: Throwable) {
                tvWalletBalance.text = "Wallet: unavailable"
            }
        })
    }
}
