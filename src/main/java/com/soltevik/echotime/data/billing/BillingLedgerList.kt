/*
 * Holds a list of ledger items together with the limit and offset paging values.
 */
package com.soltevik.echotime.data.billing

data class BillingLedgerList(
    val items: List<BillingLedgerItem>,
    val limit: Int,
    val offset: Int
)
