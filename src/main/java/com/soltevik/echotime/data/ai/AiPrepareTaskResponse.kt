/*
 * Holds a prepare-task result. If the expiry times are omitted, they default to the primary upload
 * plan's expiry.
 */
package com.soltevik.echotime.data.ai

data class AiPrepareTaskResponse(
    val taskId: String,
    val status: String,
    val capability: String,
    val uploadMode: String,
    val transportMode: String,
    val upload: AiUploadPlan,
    val uploads: Map<String, AiUploadPlan> = emptyMap(),
    val operationId: String? = null,
    val uploadPlanExpiresAt: Long = upload.expiresAt,
    val reservationExpiresAt: Long = uploadPlanExpiresAt
)
