/*
 * Pairs a mobile number with the one-time code being checked.
 */
package com.taldatix.user.network

data class VerifyOtpBody(
    val mobile: String,
    val otp: String
)
