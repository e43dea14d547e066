package com.taldatix.user.network

// OTP
data class RequestOtpBody(val mobile: String)
