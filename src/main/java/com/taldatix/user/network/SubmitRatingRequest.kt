/*
 * Request rating a booking; comment defaults to null when omitted.
 */
package com.taldatix.user.network

data class SubmitRatingRequest(
    val booking_id: Int,
    val rating: Int,
    val comment: String? = null
)
