/*
 * Bundles one service with its ratings, reviews, rate cards and parts; every field except success
 * may be absent.
 */
package com.taldatix.user.network

data class ServiceDetailsResponse(
    val success: Boolean,
    val message: String? = null,
    val service: ServiceDetailsServiceDto? = null,
    val avg_rating: Double? = null,
    val rating_count: Int? = null,
    val breakdown: RatingBreakdownDto? = null,
    val reviews: List<ReviewDto>? = null,
    val rate_cards: List<RateCardDto>? = null,
    val parts: List<PartDto>? = null
)
