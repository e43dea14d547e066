package com.taldatix.user.network

// ----------------------------
// ESTIMATE ITEM
// ----------------------------
data class BookingEstimateItemDto(
    val item_type: String? = null,
    val service_id: Int? = null,
    val service_name: String? = null,

    val part_id: Int?,
    val part_name: String?,
    val unit: String? = null,
    val qty: Double?,
    val unit_price: Double?,
    val labour_charge: Double? = null,
    val labour_total: Double? = null,
    val line_total: Double?
)
