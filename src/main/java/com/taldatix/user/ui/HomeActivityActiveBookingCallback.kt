/*
 * Decides from a booking-status reply whether one candidate booking should stay on HomeActivity's
 * active-booking cards, then redraws them. It edits the shared activeItems list in place, renders
 * it and switches the rate prompt for candidateId. An unsuccessful reply, a missing booking or a
 * network failure re-renders activeItems unchanged.
 */
package com.taldatix.user.ui

import com.taldatix.user.network.BookingListItemDto
import com.taldatix.user.network.BookingStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivityActiveBookingCallback(
    private val homeActivity: HomeActivity,
    private val activeItems: MutableList<BookingListItemDto>,
    private val candidate: BookingListItemDto?,
    private val candidateId: Int
) : Callback<BookingStatusResponse> {

    override fun onResponse(
        call: Call<BookingStatusResponse>,
        response: Response<BookingStatusResponse>
    ) {
        val booking = response.body()?.booking
        if (response.isSuccessful && response.body()?.success == true && booking != null) {
            // Status is trimmed and lowercased, so " Completed" matches; a non-blank completed_at
            // marks the booking finished whatever its status says.
            val st = (booking.status ?: "").trim().lowercase(java.util.Locale.getDefault())
            val isCompleted = st == "completed" || !booking.completed_at.isNullOrBlank()
            // Only an explicit false asks for a rating; a null rating_given leaves needsRating
            // false.
            val needsRating = isCompleted && booking.rating_given == false

            // A completed booking stays on the card only while it still awaits a rating
            activeItems.removeAll { it.id == candidateId && (it.status ?: "").trim().lowercase(java.util.Locale.getDefault()) == "completed" }
            if (needsRating) {
                val already = activeItems.any { it.id == candidateId }
                // The candidate goes in at the front only if no entry with its id survived the
                // removal above, so there are no duplicates.
                if (!already && candidate != null) activeItems.add(0, candidate)
            }

            homeActivity.renderActiveBookingItems(activeItems)
            homeActivity.activeBookingsPagerAdapter.updateRateCta(candidateId, needsRating)
        } else {
            homeActivity.renderActiveBookingItems(activeItems)
        }
    }

    override fun onFailure(call: Call<BookingStatusResponse>, t: Throwable) {
        homeActivity.renderActiveBookingItems(activeItems)
    }
}
