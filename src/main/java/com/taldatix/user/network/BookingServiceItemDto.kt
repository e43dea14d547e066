package com.taldatix.user.network

// ----------------------------
// BOOKING SERVICES
// ----------------------------
data class BookingServiceItemDto(
    val service_id: Int,
    val qty: Int,
    val price: Double,
    val name: String,
    val short_desc: String?,
    val base_price: Double,
    val approx_duration_min: Int?,
    val thumb_image: String?
)
