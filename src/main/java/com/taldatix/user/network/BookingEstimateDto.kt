/*
 * Describes one estimate tied to a booking, with its total, status, timestamps and line items.
 */
package com.taldatix.user.network

/**
 * Only note, accepted_at, rejected_at and rejection_reason default to null, so every other
 * argument must be passed, even as null.
 */
data class BookingEstimateDto(
    val id: Int?,
    val booking_id: Int?,
    val partner_id: Int?,
    val status: String?,
    val note: String? = null,
    val total_amount: Double?,
    val created_at: String?,
    val accepted_at: String? = null,
    val rejected_at: String? = null,
    val rejection_reason: String? = null,
    val items: List<BookingEstimateItemDto>?
)
