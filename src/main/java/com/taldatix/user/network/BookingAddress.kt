package com.taldatix.user.network

// -------------------
// Bookings DTOs
// -------------------

data class BookingAddress(
    val address_id: Int? = null,

    val house_no: String? = null,
    val landmark: String? = null,

    val address_line: String,
    val city: String,
    val pincode: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val label: String = "home",
    val is_default: Boolean = false
)
