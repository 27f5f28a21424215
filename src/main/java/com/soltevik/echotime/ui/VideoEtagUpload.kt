/*
 * Uploads a prepared video for an AI task and returns the repository's string result. The current
 * prepare response is held in a shared reference, so a plan refreshed after an auth failure is
 * also visible to the caller. Progress is reported against the task and the reservation operation.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiPrepareTaskResponse
import com.soltevik.echotime.data.ai.AiPreparedVideo
import com.soltevik.echotime.data.servicebilling.ServiceOperation
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope

internal suspend fun EchoTimeViewModel.uploadVideoEtag(
    activePrepare: kotlin.jvm.internal.Ref.ObjectRef<AiPrepareTaskResponse>,
    preparedVideo: AiPreparedVideo,
    expectedAccount: BillingAccountOperationScope,
    prepare: AiPrepareTaskResponse,
    operation: ServiceOperation
): String {
    return try {
        uploadVideoWith(activePrepare, preparedVideo, expectedAccount, prepare, operation)
    } catch (error: AccountApiException) {
        // On 401/403 the upload plan is refreshed within the reservation and the upload retried once.
        if (error.statusCode !in setOf(401, 403)) throw error
        activePrepare.element = refreshUploadPlanWithinReservation(
            activePrepare.element,
            expectedAccount
        )
        // A second auth failure here is not caught and propagates to the caller.
        uploadVideoWith(activePrepare, preparedVideo, expectedAccount, prepare, operation)
    }
}

private suspend fun EchoTimeViewModel.uploadVideoWith(
    activePrepare: kotlin.jvm.internal.Ref.ObjectRef<AiPrepareTaskResponse>,
    preparedVideo: AiPreparedVideo,
    expectedAccount: BillingAccountOperationScope,
    prepare: AiPrepareTaskResponse,
    operation: ServiceOperation
): String {
    // A plan keyed "video" takes precedence; otherwise the response's single default upload plan
    // is used.
    val plan = activePrepare.element.uploads["video"] ?: activePrepare.element.upload
    // Mode, plan and reservation expiry are read from activePrepare rather than prepare, so they
    // reflect any refreshed plan; taskId still comes from the original prepare.
    return aiRepository.uploadVideo(
        mode = activePrepare.element.uploadMode,
        upload = plan,
        preparedVideo = preparedVideo,
        reservationExpiresAt = activePrepare.element.reservationExpiresAt
    ) { snapshot ->
        updateAiUploadProgress(
            snapshot = snapshot,
            uploadStage = "视频",
            expectedAccount = expectedAccount,
            taskId = prepare.taskId,
            reservationOperationId = operation.operationId
        )
    }
}
