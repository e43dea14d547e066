/*
 * Describes one category within a highlight group, with an optional icon and sort order.
 */
package com.taldatix.user.network

data class HomeHighlightCategoryDto(
    val id: Int,
    val name: String,
    val icon: String?,
    val sort_order: Int?
)
