/*
 * Payment launch instruction: a type, a map of string payload values and an optional message.
 */
package com.soltevik.echotime.data.billing

data class BillingPaymentLaunch(
    val type: String,
    val payload: Map<String, String>,
    val message: String?,
)
