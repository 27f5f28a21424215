/*
 * Identifies one monitored video operation and its monitor token; the ownership rules never
 * compare modelOption or includeAudio.
 */
package com.soltevik.echotime.domain.rules

data class AiVideoMonitorScope(
    val account: BillingAccountOperationScope,
    val videoKey: String,
    val operationClientRequestId: String,
    val operationId: String,
    val taskId: String,
    val modelOption: String,
    val includeAudio: Boolean,
    val monitorToken: Long
)
