/*
 * Lets a signed-in user give a star rating and an optional comment for one booking and send it to
 * the server. onCreate first checks the stored token and user id and sends the user to OTP login
 * if either is missing. Otherwise it wires the back button, the bottom navigation and the submit
 * button. The submit click checks the booking id and the rating, disables the button and posts
 * through RetrofitClient. On success it clears the stored prompt booking id and returns to
 * HomeActivity; on any failure it re-enables the button.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.button.MaterialButton
import com.taldatix.user.R
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.SubmitRatingRequest
import com.taldatix.user.network.SubmitRatingResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyRatingActivity : AppCompatActivity() {

	companion object {
		/**
		 * The booking to rate, read as an Int; an absent value reads as 0, which blocks
		 * submission.
		 */
		const val EXTRA_BOOKING_ID = "EXTRA_BOOKING_ID"
		const val EXTRA_FROM_PROMPT = "EXTRA_FROM_PROMPT"
	}

	private var bookingId: Int = 0
	private var fromPrompt: Boolean = false

	private lateinit var navHome: TextView
	private lateinit var navBookings: TextView
	private lateinit var navRent: TextView
	private lateinit var navProfile: TextView

	lateinit var btnSubmitRating: MaterialButton
	private lateinit var ratingBar: RatingBar
	private lateinit var etComment: EditText

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
		val token = prefs.getString("auth_token", null)
		val userId = prefs.getInt("user_id", 0)
		// A blank token, or a user id of 0 or below, counts as signed out; the return stops setup
		// so no layout is inflated.
		if (token.isNullOrBlank() || userId <= 0) {
			startActivity(Intent(this, OtpLoginActivity::class.java))
			finish()
			return
		}

		setContentView(R.layout.activity_my_rating)
		supportActionBar?.hide()

		val bottomNavRoot = findViewById<View>(R.id.bottomNavRoot)
		// Captured once so each insets pass adds the system bar height to the layout's own padding
		// instead of stacking on an earlier result; for example, 8 plus a 48 bar gives 56 on every
		// pass.
		val originalBottomPadding = bottomNavRoot.paddingBottom
		ViewCompat.setOnApplyWindowInsetsListener(bottomNavRoot) { v, insets ->
			val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			v.updatePadding(bottom = originalBottomPadding + bars.bottom)
			insets
		}

		findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

		navHome = findViewById(R.id.navHome)
		navBookings = findViewById(R.id.navBookings)
		navRent = findViewById(R.id.navRent)
		navProfile = findViewById(R.id.navProfile)

		// Each tab starts its screen and finishes this one, so rating screens do not pile up on
		// the back stack.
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

		bookingId = intent.getIntExtra(EXTRA_BOOKING_ID, 0)
		fromPrompt = intent.getBooleanExtra(EXTRA_FROM_PROMPT, false)

		ratingBar = findViewById(R.id.ratingBar)
		etComment = findViewById(R.id.etComment)
		btnSubmitRating = findViewById(R.id.btnSubmitRating)

		btnSubmitRating.setOnClickListener {
			// toInt truncates, so a 3.5-star rating is sent as 3 and 0.5 becomes 0, which the
			// check below rejects.
			val rating = ratingBar.rating.toInt()
			// Empty or whitespace-only text becomes null, so the request carries no comment.
			val comment = etComment.text?.toString()?.trim().takeUnless { it.isNullOrBlank() }

			if (bookingId <= 0) {
				Toast.makeText(this, "Booking not found", Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}
			if (rating <= 0) {
				Toast.makeText(this, "Please select rating", Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}

			// Stays disabled until a callback runs, so repeated taps cannot send duplicate
			// submissions.
			btnSubmitRating.isEnabled = false
			btnSubmitRating.text = "Submitting..."

			RetrofitClient.api.submitRating(
				userId,
				SubmitRatingRequest(bookingId, rating, comment)
			).enqueue(object : Callback<SubmitRatingResponse> {
				override fun onResponse(call: Call<SubmitRatingResponse>, response: Response<SubmitRatingResponse>) {
					val body = response.body()
					// Needs both an HTTP success and the body's success flag; a 200 response with
					// success false goes to the else branch and shows the server's message.
					if (response.isSuccessful && body?.success == true) {
						// Clears the stored prompt booking id only once the server has accepted
						// the rating.
						getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
							.edit()
							.remove("last_rating_prompt_booking_id")
							.apply()

						Toast.makeText(
							this@MyRatingActivity,
							"Thank you for rating",
							Toast.LENGTH_SHORT
						).show()

						// CLEAR_TOP reuses an existing HomeActivity in the task and drops the
						// activities above it.
						val intent = Intent(this@MyRatingActivity, HomeActivity::class.java).apply {
							addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
						}
						startActivity(intent)
						finish()
					} else {
						btnSubmitRating.isEnabled = true
						btnSubmitRating.text = "Submit rating"
						Toast.makeText(
							this@MyRatingActivity,
							body?.message ?: "Unable to submit",
							Toast.LENGTH_SHORT
						).show()
					}
				}

				// Transport failures restore the button in the same way as a rejected response.
				override fun onFailure(call: Call<SubmitRatingResponse>, t: Throwable) {
					btnSubmitRating.isEnabled = true
					btnSubmitRating.text = "Submit rating"
					Toast.makeText(this@MyRatingActivity, "Network error", Toast.LENGTH_SHORT).show()
				}
			})
		}
	}
}
