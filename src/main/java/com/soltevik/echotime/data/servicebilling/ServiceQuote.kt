/*
 * Immutable value for one priced capability quote: point cost, quota units, optional duration,
 * size and final bands, optional benefit period, and an expiry time.
 */
package com.soltevik.echotime.data.servicebilling

import com.soltevik.echotime.data.billing.BillingBenefitPeriod

data class ServiceQuote(
    val quoteId: String,
    val capabilityCode: String,
    val mode: String?,
    val billingMode: String,
    val points: Int,
    val quotaUnits: Int,
    val quotaSource: String?,
    val durationBand: String?,
    val sizeBand: String?,
    val finalBand: String?,
    val benefit: BillingBenefitPeriod?,
    val availableTotalPointsAtQuote: Int?,
    val expiresAt: Long,
)
