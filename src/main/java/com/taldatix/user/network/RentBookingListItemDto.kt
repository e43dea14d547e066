/*
 * One rent booking summary; only the two ids are non-null, and no field has a default.
 */
package com.taldatix.user.network

data class RentBookingListItemDto(
    val id: Int,
    val rent_item_id: Int,
    val item_name: String?,
    val start_date: String?,
    val end_date: String?,
    val total_days: Int?,
    val total_amount: Double?,
    val status: String?,
    val created_at: String?
)
