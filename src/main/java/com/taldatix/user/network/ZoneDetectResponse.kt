/*
 * Zone lookup reply; its id, name and city are nullable.
 */
package com.taldatix.user.network

data class ZoneDetectResponse(
    val success: Boolean,
    val zone_id: Int?,
    val zone_name: String?,
    val city: String?
)
