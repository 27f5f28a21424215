/*
 * Records one points ledger entry: paid and bonus deltas, both balances after the entry, a
 * direction, a reason and an optional order id.
 */
package com.soltevik.echotime.data.billing

data class BillingLedgerItem(
    val id: String,
    val orderId: String?,
    val direction: String,
    val paidPointsDelta: Int,
    val bonusPointsDelta: Int,
    val paidBalanceAfter: Int,
    val bonusBalanceAfter: Int,
    val reason: String,
    val createdAt: Long
)
