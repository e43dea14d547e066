/*
 * Search result payload; services is nullable, so callers must handle null.
 */
package com.taldatix.user.network

data class SearchServicesResponse(
    val success: Boolean,
    val services: List<ServiceDto>?,
    val message: String? = null
)
