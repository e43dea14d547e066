/*
 * Rental reply in which only success is required, while the day count, rent, deposit, total and
 * message default to null.
 */
package com.taldatix.user.network

data class CreateRentBookingResponse(
    val success: Boolean,
    val message: String? = null,
    val booking_id: Int? = null,
    val total_days: Int? = null,
    val rent_amount: Double? = null,
    val deposit: Double? = null,
    val total_amount: Double? = null
)
