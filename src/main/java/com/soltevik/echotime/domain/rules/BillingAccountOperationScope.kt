package com.soltevik.echotime.domain.rules

/** The account/device/session generation snapshot captured for a Billing operation. */
data class BillingAccountOperationScope(
    val userId: String,
    val deviceId: String,
    val generation: Long
)
