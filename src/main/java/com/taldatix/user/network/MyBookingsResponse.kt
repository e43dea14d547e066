/*
 * Carries a success flag, an optional message and a booking item list that may be null.
 */
package com.taldatix.user.network

data class MyBookingsResponse(
    val success: Boolean,
    val message: String? = null,
    val bookings: List<BookingListItemDto>?
)
