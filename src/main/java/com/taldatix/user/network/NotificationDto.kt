/*
 * Describes one notification, with an optional Int read flag and an optional creation timestamp
 * String.
 */
package com.taldatix.user.network

data class NotificationDto(
    val id: Int,
    val title: String,
    val message: String,
    val is_read: Int? = null,
    val created_at: String? = null
)
