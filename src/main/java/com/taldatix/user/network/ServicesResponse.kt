/*
 * Plain service list payload without a message; the services list is nullable.
 */
package com.taldatix.user.network

data class ServicesResponse(
    val success: Boolean,
    val services: List<ServiceDto>?
)
