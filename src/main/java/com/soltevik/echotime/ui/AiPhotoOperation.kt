/*
 * Immutable state of one AI operation on a photo or video key: capability, task and request ids,
 * dialog phase, upload flags and failure. It starts in the Running phase.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.AiOperationDialogPhase

data class AiPhotoOperation(
    val photoKey: String? = null,
    val videoKey: String? = null,
    val capability: String,
    val taskId: String? = null,
    val phase: AiOperationDialogPhase = AiOperationDialogPhase.Running,
    val failureMessage: String? = null,
    val operationClientRequestId: String? = null,
    val operationId: String? = null,
    val uploadStarted: Boolean = false,
    val uploadFinished: Boolean = false,
    val uploadMediaLabel: String? = null,
    val reservationExpiresAt: Long? = null,
)
