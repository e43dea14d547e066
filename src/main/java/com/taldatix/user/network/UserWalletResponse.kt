/*
 * Wallet reply whose message and balance default to null.
 */
package com.taldatix.user.network

data class UserWalletResponse(
    val success: Boolean,
    val message: String? = null,
    val balance: Double? = null
)
