/*
 * Bundles the user, address, slot, items and total, with the payment method defaulting to cash.
 */
package com.taldatix.user.network

data class CreateBookingRequest(
    val user_id: Int,
    val address: BookingAddress,
    val slot: BookingSlot,
    val payment_method: String = "cash",
    val items: List<BookingItem>,
    val total_amount: Double
)
