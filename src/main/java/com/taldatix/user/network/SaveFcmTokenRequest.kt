/*
 * Carries a user id and FCM token; platform defaults to android.
 */
package com.taldatix.user.network

data class SaveFcmTokenRequest(
    val user_id: Int,
    val fcm_token: String,
    val platform: String = "android"
)
