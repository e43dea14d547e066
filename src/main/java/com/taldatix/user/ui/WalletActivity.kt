/*
 * Checks that a login is stored, then fetches the user's wallet once in onCreate and shows either
 * the balance or a message. The spinner is shown before the request and hidden on every callback
 * path. The message view appears only on a failed call or an unsuccessful answer.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.taldatix.user.R
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.UserWalletResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the logged-in user's wallet balance.
 */
class WalletActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        // A blank token or an id of zero or less sends the user to OTP login and returns here,
        // before any layout is set or request is sent.
        if (prefs.getString("auth_token", null).isNullOrBlank() || userId <= 0) {
            startActivity(Intent(this, OtpLoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_wallet)
        supportActionBar?.hide()

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        val tvBalance = findViewById<TextView>(R.id.tvWalletBalance)
        val tvMessage = findViewById<TextView>(R.id.tvWalletMessage)
        val progress = findViewById<ProgressBar>(R.id.walletProgress)

        progress.visibility = View.VISIBLE
        tvMessage.visibility = View.GONE
        RetrofitClient.api.getUserWallet(userId).enqueue(object : Callback<UserWalletResponse> {
            override fun onResponse(call: Call<UserWalletResponse>, response: Response<UserWalletResponse>) {
                progress.visibility = View.GONE
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // A null balance prints as 0.00, and 1234.5 prints as ₹1234.50.
                    tvBalance.text = "₹" + String.format("%.2f", body.balance ?: 0.0)
                } else {
                    // The balance text keeps whatever the layout set, and the server's message is
                    // preferred over the fallback text.
                    tvMessage.visibility = View.VISIBLE
                    tvMessage.text = body?.message ?: "Could not load wallet"
                }
            }

            override fun onFailure(call: Call<UserWalletResponse>, t: Throwable) {
                progress.visibility = View.GONE
                tvMessage.visibility = View.VISIBLE
                tvMessage.text = "Network error"
            }
        })
    }
}
