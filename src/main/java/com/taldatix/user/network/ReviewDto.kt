/*
 * Holds one review's author name, rating, comment and creation time, all optional.
 */
package com.taldatix.user.network

data class ReviewDto(
    val user_name: String? = null,
    val rating: Int? = null,
    val comment: String? = null,
    val created_at: String? = null
)
