/*
 * Pairs a success flag with a nullable list of rentable items.
 */
package com.taldatix.user.network

data class RentItemsResponse(
    val success: Boolean,
    val items: List<RentItemDto>?
)
