package com.taldatix.user.network

// ----------------------------
// BOOKINGS LIST
// ----------------------------
data class BookingListItemDto(
    val id: Int,
    val booking_code: String?,
    val service_name: String?,
    val scheduled_date: String?,
    val scheduled_time: String?,
    val status: String?,
    val cancel_reason: String? = null,
    val payment_method: String?,
    val payment_status: String?,
    val total_amount: Double?,
    val invoice_total_amount: Double? = null,
    val created_at: String?
)
