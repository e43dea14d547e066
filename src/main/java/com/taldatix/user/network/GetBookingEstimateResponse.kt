/*
 * Wraps a booking estimate result, where the estimate and the message may both be null.
 */
package com.taldatix.user.network

data class GetBookingEstimateResponse(
    val success: Boolean,
    val message: String? = null,
    val estimate: BookingEstimateDto?
)
