/*
 * Pairs a booking id with a non-null reason for rejecting its estimate.
 */
package com.taldatix.user.network

data class RejectEstimateRequest(
    val booking_id: Int,
    val reason: String
)
