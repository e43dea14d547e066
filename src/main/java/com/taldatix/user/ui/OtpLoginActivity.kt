/*
 * Runs a two-step phone login against the backend: one button asks for a one-time code, the other
 * sends the number and code back for checking. Both calls go through RetrofitClient.api
 * asynchronously, show the progress bar while waiting, and report the result in a toast. After a
 * successful check, the token and user fields are saved to shared preferences, and the device's
 * Firebase messaging token is posted without waiting for the result. The activity then opens
 * HomeActivity and closes itself. Nothing requires a code to have been requested before verifying.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging
import com.taldatix.user.R
import com.taldatix.user.network.BaseResponse
import com.taldatix.user.network.LoginResponse
import com.taldatix.user.network.RequestOtpBody
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.SaveFcmTokenRequest
import com.taldatix.user.network.UserDto
import com.taldatix.user.network.VerifyOtpBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtpLoginActivity : AppCompatActivity() {

    private lateinit var edtMobile: EditText
    private lateinit var edtOtp: EditText
    private lateinit var btnSendOtp: Button
    private lateinit var btnVerifyOtp: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_login)

        edtMobile = findViewById(R.id.edtMobile)
        edtOtp = findViewById(R.id.edtOtp)
        btnSendOtp = findViewById(R.id.btnSendOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)
        progress = findViewById(R.id.progressBar)

        btnSendOtp.setOnClickListener {
            sendOtp()
        }

        btnVerifyOtp.setOnClickListener {
            verifyOtp()
        }
    }

    private fun sendOtp() {
        val mobile = edtMobile.text.toString().trim()

        // Only the trimmed length is checked, so any ten characters pass; whether they are digits
        // is left to the server.
        if (mobile.length != 10) {
            edtMobile.error = "Valid mobile required"
            return
        }

        progress.visibility = View.VISIBLE

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the progress bar and show toasts directly.
        RetrofitClient.api.requestOtp(RequestOtpBody(mobile))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(
                    call: Call<BaseResponse>,
                    response: Response<BaseResponse>
                ) {
                    progress.visibility = View.GONE
                    // body() is null for non-2xx replies, so those show that the request failed.
                    val body = response.body()
                    // Worked cases: a body with message "Sent" shows "Sent"; a 2xx reply with no
                    // message shows "OTP requested"; a 500 reply has no body and shows "OTP
                    // request failed".
                    Toast.makeText(this@OtpLoginActivity, body?.message ?: if (response.isSuccessful) "OTP requested" else "OTP request failed", Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    Toast.makeText(this@OtpLoginActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun verifyOtp() {
        val mobile = edtMobile.text.toString().trim()
        val otp = edtOtp.text.toString().trim()

        if (mobile.length != 10) {
            edtMobile.error = "Valid mobile required"
            return
        }
        // Both checks return before the progress bar is shown, so a rejected input never leaves it
        // spinning.
        if (otp.length != 6) {
            edtOtp.error = "6 digit OTP required"
            return
        }

        progress.visibility = View.VISIBLE

        RetrofitClient.api.verifyOtp(VerifyOtpBody(mobile, otp))
            .enqueue(object : Callback<LoginResponse> {
                override fun onResponse(
                    call: Call<LoginResponse>,
                    response: Response<LoginResponse>
                ) {
                    progress.visibility = View.GONE
                    val body = response.body()

                    val token = body?.token
                    val user = body?.user

                    // All three must hold; a reply with success true but no token or user takes
                    // the else branch, so nothing is stored.
                    if (body?.success == true && token != null && user != null) {
                        // Saving comes before startActivity, so the stored values already exist
                        // when HomeActivity is created.
                        saveLogin(token, user)

// FCM token backend pe bhej do
                        uploadFcmToken(user.id)
                        Toast.makeText(this@OtpLoginActivity, "Login successful", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@OtpLoginActivity, HomeActivity::class.java))
                        // Finishing removes this screen from the back stack, so pressing back from
                        // HomeActivity does not return here.
                        finish()
                    } else {
                        Toast.makeText(this@OtpLoginActivity, body?.message ?: "OTP failed", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    Toast.makeText(this@OtpLoginActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background; the
     * keys written here are auth_token, user_id, user_name and user_mobile.
     */
    private fun saveLogin(token: String, user: com.taldatix.user.network.UserDto) {
        val prefs: SharedPreferences = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        prefs.edit()
            .putString("auth_token", token)
            .putInt("user_id", user.id)
            .putString("user_name", user.name)
            .putString("user_mobile", user.mobile)
            .apply()
    }
    private fun uploadFcmToken(userId: Int) {
        // A user id of zero or below skips the upload entirely.
        if (userId <= 0) return

        // Only a successful token fetch is handled; if the Firebase task fails, nothing is sent
        // and nothing is shown.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNullOrBlank()) return@addOnSuccessListener

            val body = SaveFcmTokenRequest(
                user_id = userId,
                fcm_token = token
            )

            // This call is started after finish() has already run in verifyOtp, so its result has
            // no screen to report to.
            RetrofitClient.api.saveUserFcmToken(body).enqueue(object : Callback<com.taldatix.user.network.BaseResponse> {
                override fun onResponse(
                    call: Call<com.taldatix.user.network.BaseResponse>,
                    response: Response<com.taldatix.user.network.BaseResponse>
                ) {
                    // no toast needed; silent success
                }

                override fun onFailure(call: Call<com.taldatix.user.network.BaseResponse>, t: Throwable) {
                    // failures are ignored
                }
            })
        }
    }
}
