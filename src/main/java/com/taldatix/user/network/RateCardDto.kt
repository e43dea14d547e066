/*
 * A rate card entry with title, amount and note, each nullable and defaulting to null.
 */
package com.taldatix.user.network

data class RateCardDto(
    val id: Int? = null,
    val title: String? = null,
    val amount: Double? = null,
    val note: String? = null
)
