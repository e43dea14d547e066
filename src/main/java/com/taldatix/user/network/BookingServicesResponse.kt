/*
 * Carries a success flag, an optional message and a nullable list of booked service items.
 */
package com.taldatix.user.network

data class BookingServicesResponse(
    val success: Boolean,
    val message: String? = null,
    val items: List<BookingServiceItemDto>?
)
