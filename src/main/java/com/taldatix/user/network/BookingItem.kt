/*
 * Holds one booked service as an id, a whole-number quantity and a price.
 */
package com.taldatix.user.network

data class BookingItem(
    val service_id: Int,
    val qty: Int,
    val price: Double
)
