/*
 * Carries the user id and the address id that together pick the address to delete.
 */
package com.taldatix.user.network

data class DeleteAddressRequest(
    val user_id: Int,
    val address_id: Int
)
