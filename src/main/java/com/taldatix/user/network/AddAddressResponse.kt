/*
 * Reply to addUserAddress; message and address_id may be absent and then default to null.
 */
package com.taldatix.user.network

data class AddAddressResponse(
    val success: Boolean,
    val message: String? = null,
    val address_id: Int? = null
)
