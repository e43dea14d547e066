/*
 * A part's unit, price, labour charge and category; all fields default to null.
 */
package com.taldatix.user.network

data class PartDto(
    val id: Int? = null,
    val name: String? = null,
    val unit: String? = null,
    val price: Double? = null,
    val labour_charge: Double? = null,
    val part_category_id: Int? = null,
    val part_category_name: String? = null
)
