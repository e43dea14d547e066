/*
 * Pairs a success flag with a list of banners that may itself be null.
 */
package com.taldatix.user.network

data class BannersResponse(
    val success: Boolean,
    val items: List<BannerDto>?
)
