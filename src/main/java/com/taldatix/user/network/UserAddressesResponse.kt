/*
 * Address list response; addresses may be null and message defaults to null.
 */
package com.taldatix.user.network

data class UserAddressesResponse(
    val success: Boolean,
    val message: String? = null,
    val addresses: List<UserAddressDto>?
)
