/*
 * One subcategory, tied to a parent through category_id; icon may be null.
 */
package com.taldatix.user.network

data class SubCategoryDto(
    val id: Int,
    val name: String,
    val icon: String?,
    val category_id: Int
)
