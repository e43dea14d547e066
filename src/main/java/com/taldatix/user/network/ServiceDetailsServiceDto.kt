/*
 * Core service record in detail responses; its description, duration and thumbnail may be null.
 */
package com.taldatix.user.network

data class ServiceDetailsServiceDto(
    val id: Int,
    val name: String,
    val short_desc: String?,
    val base_price: Double,
    val approx_duration_min: Int?,
    val thumb_image: String?
)
