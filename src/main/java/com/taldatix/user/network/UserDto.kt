/*
 * A user record whose name and email may be null.
 */
package com.taldatix.user.network

data class UserDto(
    val id: Int,
    val name: String?,
    val mobile: String,
    val email: String?
)
