/*
 * Pairs a success flag with a category list that may be null.
 */
package com.taldatix.user.network

data class CategoriesResponse(
    val success: Boolean,
    val categories: List<CategoryDto>?
)
