/*
 * Outcome of a local payment from one provider; by default it is retryable, not cancelled and not
 * failed.
 */
package com.soltevik.echotime.data.billing

data class BillingLocalPaymentResult(
    val provider: String,
    val status: String?,
    val memo: String?,
    val retryable: Boolean = true,
    val cancelled: Boolean = false,
    val failed: Boolean = false,
)
