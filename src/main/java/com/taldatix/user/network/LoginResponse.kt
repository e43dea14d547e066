/*
 * Holds a login result: a success flag plus a message, token and user that may each be null.
 */
package com.taldatix.user.network

data class LoginResponse(
    val success: Boolean,
    val message: String?,
    val token: String?,
    val user: UserDto?
)
