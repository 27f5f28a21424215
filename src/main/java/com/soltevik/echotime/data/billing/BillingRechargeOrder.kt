/*
 * Carries one recharge order as an immutable value: identifiers, status strings, an amount in
 * cents with its currency, point counts, grants, benefits and timestamps.
 */
package com.soltevik.echotime.data.billing

/**
 * As a data class, its equality compares all eighteen constructor fields.
 */
data class BillingRechargeOrder(
    val orderId: String,
    val clientRequestId: String,
    val productDisplayName: String,
    val provider: String,
    val status: String,
    val outTradeNo: String,
    val amountCents: Int,
    val currency: String,
    val points: Int,
    val bonusPoints: Int,
    val productType: String,
    val grants: List<BillingOrderGrant>,
    val guaranteedBenefits: List<BillingGuaranteedBenefit>,
    val campaign: BillingOrderCampaign?,
    val payment: BillingPaymentLaunch?,
    val createdAt: Long,
    val paidAt: Long?,
    val fulfilledAt: Long?
)
