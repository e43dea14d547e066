/*
 * Rental request for a date range, with the plan defaulting to daily and the address and slot to
 * null.
 */
package com.taldatix.user.network

data class CreateRentBookingRequest(
    val user_id: Int,
    val rent_item_id: Int,
    val start_date: String,
    val end_date: String,
    val plan_type: String = "daily",
    val address: BookingAddress? = null,
    val slot: BookingSlot? = null 
)
