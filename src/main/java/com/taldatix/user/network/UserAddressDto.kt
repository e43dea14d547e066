/*
 * One saved address; every field except id and address_line may be null.
 */
package com.taldatix.user.network

/**
 * is_default is a nullable Int here, unlike the Boolean in UpdateAddressRequest.
 */
data class UserAddressDto(
    val id: Int,
    val label: String?,
    val house_no: String?,
    val landmark: String?,
    val address_line: String,
    val city: String?,
    val pincode: String?,
    val latitude: Double?,
    val longitude: Double?,
    val is_default: Int?,
    val contact_mobile: String? = null
)
