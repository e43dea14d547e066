/*
 * Groups categories and services under a titled highlight, where both lists may be null and the
 * services list defaults to null.
 */
package com.taldatix.user.network

data class HomeHighlightGroupDto(
    val id: Int,
    val title: String,
    val icon: String? = null,
    val sort_order: Int?,
    val categories: List<HomeHighlightCategoryDto>?,
    val services: List<ServiceDto>? = null
)
