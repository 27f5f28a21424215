/*
 * Snapshot of one in-progress billing order, stored so its purchase can be recovered later.
 */
package com.soltevik.echotime.data.billing

data class BillingRecoveryRecord(
    val userId: String,
    val orderId: String?,
    val request: BillingOrderRequest,
    val paymentType: String?,
    val updatedAt: Long,
    val stage: String = "CREATING",
    val orderReadyAt: Long? = null,
)
