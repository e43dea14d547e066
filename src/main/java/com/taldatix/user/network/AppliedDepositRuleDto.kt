/*
 * Deposit rule with optional duration bounds and amount; every field may be null.
 */
package com.taldatix.user.network

data class AppliedDepositRuleDto(
    val min_duration: Int? = null,
    val max_duration: Int? = null,
    val deposit_amount: Double? = null
)
