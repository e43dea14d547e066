/*
 * Booking reply in which only success is required, while the id, code, schedule, total and message
 * default to null.
 */
package com.taldatix.user.network

data class CreateBookingResponse(
    val success: Boolean,
    val message: String? = null,
    val booking_id: Int? = null,
    val booking_code: String? = null,
    val scheduled_date: String? = null,
    val scheduled_time: String? = null,
    val total: Double? = null
)
