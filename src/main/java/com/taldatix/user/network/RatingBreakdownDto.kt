/*
 * Per-star counts; each defaults to zero but may still be null.
 */
package com.taldatix.user.network

data class RatingBreakdownDto(
    val star5: Int? = 0,
    val star4: Int? = 0,
    val star3: Int? = 0,
    val star2: Int? = 0,
    val star1: Int? = 0
)
