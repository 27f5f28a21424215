/*
 * One grant on an order, numbered by sequence; its code may be null.
 */
package com.soltevik.echotime.data.billing

data class BillingOrderGrant(
    val sequence: Int,
    val type: String,
    val code: String?,
    val amount: Int,
    val source: String,
    val applyStatus: String,
)
