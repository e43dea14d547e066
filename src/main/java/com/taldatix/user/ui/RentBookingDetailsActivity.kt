/*
 * Displays the details of one rent booking using only values passed in the starting intent, with
 * no network call. Each missing or blank extra falls back to a placeholder such as "-" or a label
 * without a number. The status string picks both the chip's label and its color. A bottom
 * navigation bar starts the chosen main screen and finishes this one.
 */
package com.taldatix.user.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.Chip
import com.taldatix.user.R
import java.util.Locale

class RentBookingDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rent_booking_details)
        supportActionBar?.hide()

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Absent numeric extras default to 0, which later suppresses the "#id" suffix and the day
        // count.
        val bookingId = intent.getIntExtra("rent_booking_id", 0)
        val itemName = intent.getStringExtra("rent_item_name")
        val startDate = intent.getStringExtra("rent_start_date")
        val endDate = intent.getStringExtra("rent_end_date")
        val totalDays = intent.getIntExtra("rent_total_days", 0)
        val totalAmount = intent.getDoubleExtra("rent_total_amount", 0.0)
        val status = intent.getStringExtra("rent_status")
        val createdAt = intent.getStringExtra("rent_created_at")

        findViewById<TextView>(R.id.tvRentBookingCode).text =
            if (bookingId > 0) "Rent booking: #$bookingId" else "Rent booking"

        findViewById<TextView>(R.id.tvRentItemName).text =
            if (itemName.isNullOrBlank()) "-" else itemName

        // "%.0f" drops decimals by rounding, so 1499.6 shows as "₹1500"; a missing amount shows
        // "₹0".
        findViewById<Chip>(R.id.chipRentAmount).text = String.format(Locale.getDefault(), "₹%.0f", totalAmount)

        // The arrow separator is added only when a start date was already appended, so an end date
        // alone appears without a leading arrow.
        val dateRange = buildString {
            if (!startDate.isNullOrBlank()) append(startDate)
            if (!endDate.isNullOrBlank()) {
                if (isNotEmpty()) append("  →  ")
                append(endDate)
            }
        }
        findViewById<TextView>(R.id.tvRentDates).text = if (dateRange.isBlank()) {
            "Dates: -"
        } else {
            // The day count is shown only for a positive value, e.g. "Dates: 2024-01-01  →
            // 2024-01-03  (3 days)".
            if (totalDays > 0) "Dates: $dateRange  ($totalDays days)" else "Dates: $dateRange"
        }

        findViewById<TextView>(R.id.tvRentCreatedAt).text =
            if (createdAt.isNullOrBlank()) "Booked at: -" else "Booked at: $createdAt"

        // Status chip color
        val statusText = (status ?: "pending").trim()
        // Lowercased copy used only for matching, so "Completed" and "COMPLETED" choose the same
        // color while the label keeps its original casing.
        val s = statusText.lowercase(Locale.getDefault())
        val chip = findViewById<Chip>(R.id.chipRentStatus)
        // Only the first character is capitalized: "completed" becomes "Completed". A blank status
        // shows "Pending", but s is then empty and falls to the default color.
        chip.text = statusText.ifBlank { "Pending" }.replaceFirstChar { it.uppercaseChar() }

        // Both spellings of cancelled map to the danger color; any unrecognized status gets the
        // primary color.
        val colorRes = when (s) {
            "requested" -> R.color.mf_secondary_variant
            "pending" -> R.color.mf_secondary_variant
            "completed" -> R.color.mf_success
            "cancelled", "canceled" -> R.color.mf_danger
            else -> R.color.mf_primary
        }
        // Background and stroke use the same color so the chip reads as one solid fill under white
        // text.
        chip.setChipBackgroundColorResource(colorRes)
        chip.setChipStrokeColorResource(colorRes)
        chip.setTextColor(getColor(android.R.color.white))

        // Bottom nav
        findViewById<TextView>(R.id.navHome).setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java)); finish()
        }
        findViewById<TextView>(R.id.navBookings).setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java)); finish()
        }
        findViewById<TextView>(R.id.navRent).setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java)); finish()
        }
        findViewById<TextView>(R.id.navProfile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java)); finish()
        }
    }
}
