/*
 * Request editing one stored address, chosen by user_id and address_id.
 */
package com.taldatix.user.network

/**
 * Here is_default is a Boolean that defaults to false.
 */
data class UpdateAddressRequest(
    val user_id: Int,
    val address_id: Int,
    val label: String,
    val house_no: String? = null,
    val landmark: String? = null,
    val address_line: String,
    val city: String,
    val pincode: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val is_default: Boolean = false
)
