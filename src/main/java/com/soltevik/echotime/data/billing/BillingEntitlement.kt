/*
 * Holds one entitlement's status, monthly image-AI quota and grant time; endsAt may be null.
 */
package com.soltevik.echotime.data.billing

data class BillingEntitlement(
    val code: String,
    val displayName: String,
    val status: String,
    val guaranteedImageAiMonthlyQuota: Int,
    val grantedAt: Long,
    val endsAt: Long?
)
