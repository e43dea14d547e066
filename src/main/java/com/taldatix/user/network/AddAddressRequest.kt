/*
 * Body posted by addUserAddress; only user_id, label, address_line, city and pincode have no
 * defaults, so callers must supply them.
 */
package com.taldatix.user.network

data class AddAddressRequest(
    val user_id: Int,
    val label: String,
    val house_no: String? = null,
    val landmark: String? = null,
    val address_line: String,
    val city: String,
    val pincode: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val is_default: Boolean = false,
    val contact_mobile: String? = null
)
