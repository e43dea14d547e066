/*
 * Carries a success flag, an optional message and a nullable list of notifications.
 */
package com.taldatix.user.network

data class NotificationsResponse(
    val success: Boolean,
    val message: String? = null,
    val items: List<NotificationDto>?
)
