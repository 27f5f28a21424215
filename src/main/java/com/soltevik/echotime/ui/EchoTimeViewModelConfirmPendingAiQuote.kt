/*
 * Confirms a pending AI quote and turns it into a running photo or video AI operation. It first
 * looks for a recovery already pending for the same local media, user and device. If none exists,
 * it stages a request under a fresh client id and moves billing state from the pending quote to an
 * in-progress operation. It then creates the server operation, falling back to a lookup by that
 * id, records the returned operation id and runs the matching task. The quote's currency is
 * re-checked after each repository call, and specific account error codes are routed to recovery,
 * re-confirmation or generic AI error handling.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.domain.rules.AiQuoteOperationScope
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun EchoTimeViewModel.confirmPendingAiQuote(
    scope: BillingAccountOperationScope,
    prepared: PendingPreparedAi,
    quoteScope: AiQuoteOperationScope,
    pending: PendingAiQuote
) {
            // The one media key drives the recovery lookups and the staged and created request, so
            // all of them refer to the same media.
            val localMediaKey = prepared.localMediaKey
            try {
                requireCurrentPendingAiQuote(quoteScope, prepared, pending)
                // An existing recovery for this media, user and device is shown instead of
                // starting a second operation.
                val pendingOperation = serviceBillingRepository.pendingRecoveryForMedia(localMediaKey, scope.userId, scope.deviceId)
                if (pendingOperation != null) {
                    requireCurrentPendingAiQuote(quoteScope, prepared, pending)
                    showPendingMediaRecovery(
                        pending = pending,
                        pendingOperation = pendingOperation,
                        quoteScope = quoteScope,
                        prepared = prepared
                    )
                    return
                }
                // A fresh id is made for each confirmation and reused for staging, creation and
                // lookup, so a lookup after a failed create can still find an operation the server
                // made under it.
                val operationId = "android-operation-${UUID.randomUUID()}"
                serviceBillingRepository.stageOperationRequest(
                    clientRequestId = operationId,
                    quote = pending.quote,
                    localMediaKey = localMediaKey,
                    expectedUserId = scope.userId,
                    expectedDeviceId = scope.deviceId
                )
                requireCurrentPendingAiQuote(quoteScope, prepared, pending)
                // State changes before the network create: the pending quote is dropped and the
                // operation holds only the client request id, with the server id added later.
                updateBillingState(
                    accountScope = scope
                ) {
                    it.copy(
                        pendingAiQuote = null,
                        aiPhotoOperation = AiPhotoOperation(
                            photoKey = pending.photoKey,
                            videoKey = pending.videoKey,
                            capability = pending.capability,
                            operationClientRequestId = operationId
                        )
                    )
                }
                val operation = try {
                    serviceBillingRepository.createOperation(
                        clientRequestId = operationId,
                        quote = pending.quote,
                        localMediaKey = localMediaKey,
                        expectedUserId = scope.userId,
                        expectedDeviceId = scope.deviceId
                    )
                } catch (error: AccountApiException) {
                    // These two codes are rethrown as they are, so the outer handler deals with
                    // them and no lookup is tried.
                    if (error.errorCode in setOf("ai_media_operation_pending", "ai_recovery_missing")) {
                        throw error
                    }
                    // For any other create failure, an operation found by the same client id is
                    // used as the result.
                    try {
                        serviceBillingRepository.lookupOperation(
                            clientRequestId = operationId,
                            expectedQuote = pending.quote,
                            expectedUserId = scope.userId,
                            expectedDeviceId = scope.deviceId
                        )
                    } catch (lookupError: AccountApiException) {
                        // An invalid_response from the lookup is raised; any other lookup failure
                        // raises the original create error instead.
                        if (lookupError.errorCode == "invalid_response") {
                            throw lookupError
                        }
                        throw error
                    }
                }
                // Only the prepared quote is checked here, because the pending quote was already
                // cleared from state.
                requireCurrentPreparedAiQuote(quoteScope, prepared)
                updateBillingState(
                    accountScope = scope
                ) {
                    it.copy(
                        aiPhotoOperation = it.aiPhotoOperation?.copy(
                            operationId = operation.operationId,
                            reservationExpiresAt = operation.reservationExpiresAt
                        )
                    )
                }
                when (prepared) {
                    is PendingPreparedAi.Photo -> runPhotoAiTask(prepared, operation, scope)
                    is PendingPreparedAi.Video -> runVideoAiTask(prepared, operation, scope)
                }
                // Clearing only while still current keeps a newer prepared item from being
                // dropped.
                if (isCurrentPreparedAiQuote(quoteScope, prepared)) {
                    clearPendingPreparedAi()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation ends the confirmation quietly, without billing error handling.
                return
            } catch (error: AccountApiException) {
                if (shouldStopBillingErrorHandling(scope, error)) {
                    return
                }
                if (!isCurrentPreparedAiQuote(quoteScope, prepared)) {
                    return
                }
                // The quote is put back and the operation dropped, so the user confirms again
                // against the refreshed quote.
                if (error.errorCode == "service_confirmation_required") {
                    updateBillingState(
                        accountScope = scope
                    ) { it.copy(pendingAiQuote = pending, aiPhotoOperation = null) }
                    refreshPendingAiQuote("额度或费用已更新，请重新确认。")
                    return
                }
                // The media is checked again for a recovery; if there is none, only the error's
                // message is posted.
                if (error.errorCode == "ai_media_operation_pending") {
                    val pendingRecovery = serviceBillingRepository.pendingRecoveryForMedia(
                        localMediaKey = localMediaKey,
                        expectedUserId = scope.userId,
                        expectedDeviceId = scope.deviceId
                    )
                    requireCurrentPreparedAiQuote(quoteScope, prepared)
                    if (pendingRecovery != null) {
                        showPendingMediaRecovery(pending, pendingRecovery, quoteScope, prepared)
                        return
                    }
                    postBillingMessage(scope, error.userMessage)
                    return
                }
                // All other account errors go to the general AI error handler, and then the
                // prepared item is cleared if it is still current.
                handleAiError(error)
                if (isCurrentPreparedAiQuote(quoteScope, prepared)) {
                    clearPendingPreparedAi()
                }
            }
        
}
