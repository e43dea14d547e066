/*
 * Shaped like the bookings response, but its list holds rent booking items.
 */
package com.taldatix.user.network

data class MyRentBookingsResponse(
    val success: Boolean,
    val message: String? = null,
    val bookings: List<RentBookingListItemDto>?
)
