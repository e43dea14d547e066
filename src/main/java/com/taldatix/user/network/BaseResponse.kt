/*
 * Pairs a success flag with an optional message and carries no other data.
 */
package com.taldatix.user.network

data class BaseResponse(
    val success: Boolean,
    val message: String?
)
