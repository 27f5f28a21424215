/*
 * Holds one period's quota figures for a capability family as plain immutable values.
 */
package com.soltevik.echotime.data.billing

/**
 * The constructor checks nothing, so totals and remaining units are stored exactly as given.
 */
data class BillingBenefitPeriod(
    val policyVersionId: String,
    val capabilityFamily: String,
    val periodKey: String,
    val periodStart: Long,
    val periodEnd: Long,
    val levelCode: String,
    val levelQuota: Int,
    val entitlementQuota: Int,
    val settledUnits: Int,
    val heldUnits: Int,
    val totalQuota: Int,
    val remainingUnits: Int
)
