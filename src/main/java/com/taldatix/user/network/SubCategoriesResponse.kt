/*
 * Response holding a success flag and a nullable list of subcategories.
 */
package com.taldatix.user.network

data class SubCategoriesResponse(
    val success: Boolean,
    val sub_categories: List<SubCategoryDto>?
)
