/*
 * Rating result; message and rating_id default to null when absent.
 */
package com.taldatix.user.network

data class SubmitRatingResponse(
    val success: Boolean,
    val message: String? = null,
    val rating_id: Int? = null
)
