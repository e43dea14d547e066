/*
 * Carries the item id, start and end dates, and plan type for a quote request.
 */
package com.taldatix.user.network

data class RentQuoteRequest(
    val rent_item_id: Int,
    val start_date: String,
    val end_date: String,
    val plan_type: String
)
