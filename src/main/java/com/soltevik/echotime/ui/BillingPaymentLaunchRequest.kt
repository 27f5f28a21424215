/*
 * Immutable value pairing a recharge order with the user, device, account generation and request
 * id.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.billing.BillingRechargeOrder

data class BillingPaymentLaunchRequest(
    val id: Long,
    val order: BillingRechargeOrder,
    val userId: String,
    val deviceId: String,
    val accountGeneration: Long,
)
