/*
 * Uploads one prepared audio file through the AI repository and reports progress to the view model
 * under the task and operation ids. The upload plan, mode and expiry all come from the shared
 * activePrepare reference. A 401 or 403 AccountApiException makes the view model refresh the plan
 * within the reservation and store it back in that reference. The upload then runs once more, and
 * any other error or a second failure reaches the caller.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiPrepareTaskResponse
import com.soltevik.echotime.data.ai.AiPreparedAudio
import com.soltevik.echotime.data.ai.AiUploadPlan
import com.soltevik.echotime.data.servicebilling.ServiceOperation
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import kotlin.jvm.internal.Ref

private class AudioEtagUpload(
    private val viewModel: EchoTimeViewModel,
    private val audio: AiPreparedAudio,
    private val activePrepare: Ref.ObjectRef<AiPrepareTaskResponse>,
    private val operation: ServiceOperation,
    private val prepare: AiPrepareTaskResponse,
    private val expectedAccount: BillingAccountOperationScope,
) {
    suspend fun invoke(): String {
        return try {
            val plan = currentPlan()
            viewModel.aiRepository.uploadAudio(
                activePrepare.element.uploadMode,
                plan,
                audio,
                activePrepare.element.reservationExpiresAt,
                { progress ->
                    viewModel.updateAiUploadProgress(
                        progress,
                        "音频",
                        expectedAccount,
                        prepare.taskId,
                        operation.operationId,
                    )
                },
            )
        } catch (throwable: AccountApiException) {
            // Rejected upload credentials: refresh the plan within the reservation and retry once.
            if (throwable.statusCode !in setOf(401, 403)) throw throwable
            // Storing the refreshed response before calling currentPlan means the retry reads the
            // new plan, mode and expiry, and the caller's reference keeps it afterwards.
            activePrepare.element = viewModel.refreshUploadPlanWithinReservation(activePrepare.element, expectedAccount)
            val refreshed = currentPlan()
            viewModel.aiRepository.uploadAudio(
                activePrepare.element.uploadMode,
                refreshed,
                audio,
                activePrepare.element.reservationExpiresAt,
                { progress ->
                    viewModel.updateAiUploadProgress(
                        progress,
                        "音频",
                        expectedAccount,
                        prepare.taskId,
                        operation.operationId,
                    )
                },
            )
        }
    }

    /**
     * A missing "audio" entry throws inside the first try, so it is retried only if its statusCode
     * is 401 or 403.
     */
    private fun currentPlan(): AiUploadPlan = activePrepare.element.uploads["audio"]
        ?: throw AccountApiException("AI 音频上传参数缺失。", errorCode = "ai_upload_failed")
}
