/*
 * Holds one booking's status as a plain data record, and id is the only field here that can never
 * be null.
 */
package com.taldatix.user.network

/**
 * Only id, booking_code, service_name and created_at have to be passed when constructing this
 * record, and every other field defaults to null. So an omitted amount, rating or flag reads as
 * null, not as zero or false.
 */
data class BookingStatusDto(
    val id: Int,
    val booking_code: String?,
    val service_name: String?,
    val service_id: Int? = null,
    val user_id: Int? = null,
    val partner_id: Int? = null,
    val status: String? = null,
    val cancel_reason: String? = null,
    val payment_method: String? = null,
    val payment_status: String? = null,
    val scheduled_date: String? = null,
    val scheduled_time: String? = null,
    val address: String? = null,
    val city: String? = null,
    val pincode: String? = null,
    val partner_name: String? = null,
    val partner_mobile: String? = null,
    val partner_photo: String? = null,
    val partner_rating: Double? = null,
    val job_start_otp: String? = null,
    val estimate_amount: Double? = null,
    val estimate_id: Int? = null,
    val estimate_status: String? = null,
    val rating_given: Boolean? = null,
    val cash_collected_at: String? = null,
    val completed_at: String? = null,
    val invoice_id: Int? = null,
    val invoice_total_amount: Double? = null,
    val total_amount: Double? = null,
    val created_at: String?
)
