/*
 * A single category entry: an integer id paired with its name.
 */
package com.taldatix.user.network

data class CategoryDto(
    val id: Int,
    val name: String
)
