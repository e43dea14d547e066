/*
 * Request body for acceptEstimate, naming the booking by its id.
 */
package com.taldatix.user.network

data class AcceptEstimateRequest(
    val booking_id: Int
)
