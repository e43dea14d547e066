/*
 * Service list entry used by both search and listing responses; booking count, rating and discount
 * fields default to null when the server omits them.
 */
package com.taldatix.user.network

data class ServiceDto(
    val id: Int,
    val name: String,
    val short_desc: String?,
    val base_price: Double,
    val approx_duration_min: Int?,
    val thumb_image: String?,
    val total_booked: Int? = null,

    val avg_rating: Double? = null,
    val rating_count: Int? = null,

    // Discount fields
    val discount_type: String? = null,
    val discount_value: Double? = null
)
