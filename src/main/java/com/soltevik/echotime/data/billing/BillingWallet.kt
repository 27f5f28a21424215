/*
 * Immutable snapshot of wallet point balances, held and available amounts, lifetime paid points
 * and growth data, with a nullable updatedAt.
 */
package com.soltevik.echotime.data.billing

data class BillingWallet(
    val paidPointsBalance: Int,
    val bonusPointsBalance: Int,
    val totalTimePointsBalance: Int,
    val heldPaidPoints: Int,
    val heldBonusPoints: Int,
    val availablePaidPoints: Int,
    val availableBonusPoints: Int,
    val availableTotalPoints: Int,
    val lifetimePaidPoints: Int,
    val growthValue: Int,
    val balanceName: String,
    val growthValueName: String,
    val growth: BillingGrowth,
    val updatedAt: Long?
)
