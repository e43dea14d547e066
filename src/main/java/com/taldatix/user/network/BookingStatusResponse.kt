/*
 * Holds a booking-status reply: a success flag, an optional message and a booking that may be
 * null.
 */
package com.taldatix.user.network

data class BookingStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val booking: BookingStatusDto?
)
