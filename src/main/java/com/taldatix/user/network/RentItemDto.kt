/*
 * Holds one rentable item as parsed from JSON; fields use snake_case wire names, and pricing and
 * status are nullable.
 */
package com.taldatix.user.network

data class RentItemDto(
    val id: Int,
    val name: String,
    val description: String?,
    val daily_price: Double?,
    val monthly_price: Double?,
    val one_time_price: Double?,
    val security_deposit: Double?,
    val image_url: String?,
    val status: String?
)
