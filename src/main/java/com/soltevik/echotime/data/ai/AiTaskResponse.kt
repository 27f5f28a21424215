/*
 * Holds one AI task as an immutable value: its id, status strings, an optional result, error
 * codes, display labels, local media details, timestamps and attached questions.
 */
package com.soltevik.echotime.data.ai

/**
 * Only taskId, status and capability are required; every other field defaults to null, except
 * questions, which defaults to an empty list.
 */
data class AiTaskResponse(
    val taskId: String,
    val status: String,
    val capability: String,
    val result: AiResult? = null,
    val errorCode: String? = null,
    val providerErrorCode: String? = null,
    val userStatus: String? = null,
    val mediaType: String? = null,
    val serviceLabel: String? = null,
    val modeLabel: String? = null,
    val summary: String? = null,
    val failureMessage: String? = null,
    val localMediaKey: String? = null,
    val localMediaName: String? = null,
    val createdAt: Long? = null,
    val completedAt: Long? = null,
    val operationId: String? = null,
    val questions: List<AiTaskQuestion> = emptyList()
)
