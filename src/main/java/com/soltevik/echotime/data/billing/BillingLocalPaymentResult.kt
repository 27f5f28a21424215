package com.soltevik.echotime.data.billing

/**
 * Defaults fit an ordinary attempt: sync the order, no user cancel, launch not ruled out.
 */
data class BillingLocalPaymentResult(
    val provider: String,
    val resultCode: String?,
    val message: String?,
    val shouldSyncOrder: Boolean = true,
    val userCanceled: Boolean = false,
    val definitelyNotLaunched: Boolean = false,
)
