/*
 * Recharge order paired with its original platform and channel, a retry flag and an optional retry
 * request.
 */
package com.soltevik.echotime.data.billing

data class BillingPendingOrder(
    val order: BillingRechargeOrder,
    val originalPlatform: String,
    val originalChannel: String,
    val canRetryOnCurrentPlacement: Boolean,
    val retryRequest: BillingOrderRequest?,
)
