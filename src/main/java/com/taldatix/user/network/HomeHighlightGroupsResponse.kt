/*
 * Pairs a success flag with a highlight group list that may be null.
 */
package com.taldatix.user.network

data class HomeHighlightGroupsResponse(
    val success: Boolean,
    val groups: List<HomeHighlightGroupDto>?
)
