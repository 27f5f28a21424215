/*
 * Wraps a list of pending orders, each carrying its own retry details.
 */
package com.soltevik.echotime.data.billing

data class BillingPendingOrderList(
    val items: List<BillingPendingOrder>,
)
