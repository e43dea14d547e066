/*
 * Holds a rental quote result; every field except success is nullable with a null default, so a
 * reply may carry only success and message.
 */
package com.taldatix.user.network

data class RentQuoteResponse(
    val success: Boolean,
    val message: String? = null,
    val plan_type: String? = null,
    val duration: Int? = null,
    val total_days: Int? = null,
    val rent_amount: Double? = null,
    val base_deposit: Double? = null,
    val deposit: Double? = null,
    val deposit_savings: Double? = null,
    val applied_deposit_rule: AppliedDepositRuleDto? = null,
    val total_amount: Double? = null
)
