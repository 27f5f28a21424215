/*
 * Identifies one quote request by account, media key and request id.
 */
package com.soltevik.echotime.domain.rules

data class AiQuoteOperationScope(
    val account: BillingAccountOperationScope,
    val localMediaKey: String,
    val quoteClientRequestId: String
)
