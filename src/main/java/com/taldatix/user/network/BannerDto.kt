/*
 * Holds one banner entry; every property except id may be null.
 */
package com.taldatix.user.network

data class BannerDto(
    val id: Int,
    val title: String?,
    val subtitle: String?,
    val image_url: String?,
    val link_url: String?,
    val zone_id: Int?,
    val sort_order: Int?,
)
