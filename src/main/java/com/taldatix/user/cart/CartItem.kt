package com.taldatix.user.cart

/**
 * One cart line: a service at its unit price and the quantity taken.
 */
data class CartItem(
    val serviceId: Int,
    val name: String,
    val price: Double,
    var qty: Int,
    val image: String? = null,
    val approxDurationMin: Int? = null
)
