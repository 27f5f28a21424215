package com.soltevik.echotime.ui

import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiMediaCompletePart
import com.soltevik.echotime.data.ai.AiPrepareResponseRules
import com.soltevik.echotime.data.ai.AiPrepareTaskResponse
import com.soltevik.echotime.data.ai.AiResult
import com.soltevik.echotime.data.ai.AiSettingsOptions
import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.data.ai.AiTaskResponseRules
import com.soltevik.echotime.data.servicebilling.AiPrepareRecoveryInput
import com.soltevik.echotime.data.servicebilling.ServiceOperation
import com.soltevik.echotime.data.servicebilling.ServiceOperationRecovery
import com.soltevik.echotime.data.servicebilling.ServiceQuoteRequest
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.AiOperationDialogPhase
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.AiQuoteAccountRules
import com.soltevik.echotime.domain.rules.AiQuoteOperationScope
import com.soltevik.echotime.domain.rules.AiTaskWaitAction
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import com.soltevik.echotime.domain.rules.ServiceBillingRules
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// AI on one photo or video in the view model: the consent, the quote, the paid operation and its
// task, the cancellation of a running one and the recovery of an interrupted one. Every step
// carries the account scope it started under and drops its results once another account is
// current.

private const val AI_LOGIN_MESSAGE = "请先登录后使用 AI 功能。"

private fun invalidAiResponse() =
    AccountApiException("AI 服务返回异常，请稍后重试。", errorCode = "invalid_response")

/** AI 描述 or 识别文字 on a photo: options, consent, the prepared image and its quote. */
fun EchoTimeViewModel.startPhotoAi(photo: PhotoItem, capability: String) {
    val scope = currentBillingScope() ?: return postMessage(AI_LOGIN_MESSAGE)
    launchAiOperation(scope) { preparePhotoAi(it, photo, capability) }
}

/** AI 描述 of a video, with the model and audio settings of AI 功能设置. */
fun EchoTimeViewModel.startVideoAi(video: VideoItem) {
    val scope = currentBillingScope() ?: return postMessage(AI_LOGIN_MESSAGE)
    val modelOption = AiPhotoRules.normalizedVideoModelOption(_state.value.aiVideoDescriptionModelOption)
    val includeAudio = _state.value.aiVideoDescriptionIncludeAudio && AiPhotoRules.includeAudioForVideoModelOption(modelOption)
    launchAiOperation(scope) { prepareVideoAi(it, video, modelOption, includeAudio) }
}

/**
 * Runs one AI step as the tracked operation, after the step before it has ended, so two never
 * overlap.
 */
internal fun EchoTimeViewModel.launchAiOperation(
    scope: BillingAccountOperationScope,
    operation: suspend (BillingAccountOperationScope) -> Unit,
) {
    val previousJob = aiOperationJob
    val cancellationJob = Ref.ObjectRef<Job>()
    val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
        launchAiCancellation(previousJob, scope, { account ->
            try {
                operation(account)
            } catch (error: CancellationException) {
                throw error
            } catch (error: AccountApiException) {
                if (!shouldStopBillingErrorHandling(account, error)) handleAiError(error)
            } catch (error: Exception) {
                handleAiError(error)
            }
        }, cancellationJob)
    }
    cancellationJob.element = job
    aiOperationJob = job
    job.start()
}

private fun AiSettingsOptions.consentFor(capability: String, photoKey: String?, videoKey: String?, modelOption: String?, includeAudio: Boolean) =
    PendingAiConsent(
        photoKey = photoKey,
        videoKey = videoKey,
        capability = capability,
        notice = consent.notice,
        consentVersion = consent.consentVersion,
        dataRegion = consent.dataRegion,
        capabilityScope = AiPhotoRules.consentCapabilityScope(capabilities.map { it.capability }),
        providerScope = AiPhotoRules.consentProviderScope(capabilities.map { it.provider }),
        videoModelOption = modelOption,
        videoIncludeAudio = includeAudio,
    )

/**
 * The options decide whether the capability is open and the consent still needed; a needed
 * consent stops here and shows AI 功能提示, whose 同意并继续 starts again.
 */
private suspend fun EchoTimeViewModel.readyForAi(
    scope: BillingAccountOperationScope,
    capability: String,
    consent: (AiSettingsOptions) -> PendingAiConsent,
): Boolean {
    val options = loadPhotoAiOptions(aiRepository)
    if (!isCurrentBillingAccount(scope)) return false
    if (!options.enabled || !options.isCapabilityEnabled(capability)) {
        updateBillingState(scope) { it.copy(aiPhotoOperation = null) }
        postBillingMessage(scope, AiPhotoRules.taskFailureMessage("ai_disabled"))
        return false
    }
    if (options.consent.required && !options.consent.confirmed) {
        updateBillingState(scope) { it.copy(pendingAiConsent = consent(options), aiPhotoOperation = null) }
        return false
    }
    return true
}

private suspend fun EchoTimeViewModel.preparePhotoAi(scope: BillingAccountOperationScope, photo: PhotoItem, capability: String) {
    updateBillingState(scope) { it.copy(aiPhotoOperation = AiPhotoOperation(photoKey = photo.photoKey, capability = capability)) }
    if (!readyForAi(scope, capability) { it.consentFor(capability, photo.photoKey, null, null, false) }) return
    val image = aiRepository.prepareImage(photo, capability)
    val request = ServiceQuoteRequest("android-quote-${UUID.randomUUID()}", capability, null, null, null)
    val prepared = PendingPreparedAi.Photo(
        photo = photo,
        image = image,
        capability = capability,
        thinkingEnabled = AiPhotoRules.thinkingEnabledForCapability(capability, _state.value.aiDescriptionThinkingEnabled),
        accountScope = scope,
        quoteRequest = request,
    )
    val quote = serviceBillingRepository.quote(request, scope.userId, scope.deviceId)
    showAiQuote(prepared, PendingAiQuote(photoKey = photo.photoKey, mediaName = photo.displayName, capability = capability, sizeBytes = image.sizeBytes, quote = quote))
}

private suspend fun EchoTimeViewModel.prepareVideoAi(
    scope: BillingAccountOperationScope,
    video: VideoItem,
    modelOption: String,
    includeAudio: Boolean,
) {
    val capability = AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE
    updateBillingState(scope) { it.copy(aiPhotoOperation = AiPhotoOperation(videoKey = video.videoKey, capability = capability)) }
    if (!readyForAi(scope, capability) { it.consentFor(capability, null, video.videoKey, modelOption, includeAudio) }) return
    val preparedVideo = aiRepository.prepareVideo(video, includeAudio)
    val request = ServiceQuoteRequest(
        "android-quote-${UUID.randomUUID()}", capability, modelOption.uppercase(), preparedVideo.durationMillis, preparedVideo.sizeBytes,
    )
    val prepared = PendingPreparedAi.Video(video, preparedVideo, modelOption, includeAudio && preparedVideo.audio != null, scope, request)
    val quote = try {
        serviceBillingRepository.quote(request, scope.userId, scope.deviceId)
    } catch (error: Throwable) {
        preparedVideo.deleteTempFile()
        throw error
    }
    showAiQuote(
        prepared,
        PendingAiQuote(
            videoKey = video.videoKey, mediaName = video.displayName, capability = capability, modelOption = modelOption,
            includeAudio = prepared.includeAudio, sizeBytes = preparedVideo.sizeBytes, durationMillis = preparedVideo.durationMillis, quote = quote,
        ),
    )
}

private fun EchoTimeViewModel.showAiQuote(prepared: PendingPreparedAi, pending: PendingAiQuote) {
    if (!isCurrentBillingAccount(prepared.accountScope)) {
        (prepared as? PendingPreparedAi.Video)?.prepared?.deleteTempFile()
        return
    }
    clearPendingPreparedAi()
    pendingPreparedAi = prepared
    updateBillingState(prepared.accountScope) { it.copy(aiPhotoOperation = null, pendingAiQuote = pending) }
}

private fun PendingPreparedAi.quoteScope() = AiQuoteOperationScope(accountScope, localMediaKey, quoteRequest.clientRequestId)

/** 确认 on the quote: the operation is created and its task run (EchoTimeViewModelConfirmPendingAiQuote). */
fun EchoTimeViewModel.confirmAiQuote() {
    val shown = _state.value.pendingAiQuote ?: return
    val prepared = pendingPreparedAi ?: return
    if (shown.refreshing || !ServiceBillingRules.canConfirmQuote(shown.quote)) return
    // Marked as being confirmed, so a second tap does nothing.
    val pending = shown.copy(refreshing = true)
    _state.update { it.copy(pendingAiQuote = pending) }
    launchAiOperation(prepared.accountScope) {
        confirmPendingAiQuote(it, prepared, prepared.quoteScope(), pending)
        // A confirmation that failed before the quote was taken leaves nothing to confirm again.
        if (pendingPreparedAi == null) _state.update { state -> if (state.pendingAiQuote == pending) state.copy(pendingAiQuote = null) else state }
    }
}

/** 取消 on the quote: nothing was reserved yet, so the prepared media is only dropped. */
fun EchoTimeViewModel.dismissAiQuote() {
    _state.update { it.copy(pendingAiQuote = null) }
    clearPendingPreparedAi()
}

/** 同意并继续: the consent goes to the server, then the task it was asked for starts again. */
fun EchoTimeViewModel.acceptAiConsent() {
    val pending = _state.value.pendingAiConsent ?: return
    val scope = currentBillingScope() ?: return postMessage(AI_LOGIN_MESSAGE)
    _state.update { it.copy(pendingAiConsent = null) }
    launchAiOperation(scope) { account ->
        confirmPendingAiConsentAndStart(pending)
        val current = _state.value
        val photo = current.allPhotos.firstOrNull { it.photoKey == pending.photoKey }
        val video = current.allVideos.firstOrNull { it.videoKey == pending.videoKey }
        when {
            photo != null -> preparePhotoAi(account, photo, pending.capability)
            video != null -> prepareVideoAi(
                account, video, AiPhotoRules.normalizedVideoModelOption(pending.videoModelOption), pending.videoIncludeAudio,
            )
        }
    }
}

fun EchoTimeViewModel.dismissAiConsent() {
    _state.update { it.copy(pendingAiConsent = null) }
}

internal fun EchoTimeViewModel.isCurrentPreparedAiQuote(quoteScope: AiQuoteOperationScope, prepared: PendingPreparedAi): Boolean {
    val current = pendingPreparedAi ?: return false
    return current == prepared && AiQuoteAccountRules.isCurrent(
        quoteScope,
        currentBillingScope(),
        current.localMediaKey,
        current.quoteRequest.clientRequestId,
    )
}

/** Ends the caller quietly (as a cancellation) once the prepared media is no longer the current one. */
internal fun EchoTimeViewModel.requireCurrentPreparedAiQuote(quoteScope: AiQuoteOperationScope, prepared: PendingPreparedAi) {
    if (!isCurrentPreparedAiQuote(quoteScope, prepared)) throw CancellationException("AI 报价已失效")
}

/** As requireCurrentPreparedAiQuote, and the quote on screen must still be the one confirmed. */
internal fun EchoTimeViewModel.requireCurrentPendingAiQuote(
    quoteScope: AiQuoteOperationScope,
    prepared: PendingPreparedAi,
    pending: PendingAiQuote,
) {
    requireCurrentPreparedAiQuote(quoteScope, prepared)
    if (_state.value.pendingAiQuote != pending) throw CancellationException("AI 报价已更新")
}

/** Drops the prepared media, and a video's temporary copies with it. */
internal fun EchoTimeViewModel.clearPendingPreparedAi() {
    (pendingPreparedAi as? PendingPreparedAi.Video)?.prepared?.deleteTempFile()
    pendingPreparedAi = null
}

/** Quotes the prepared media again, after the server said the charge changed, for a new confirm. */
internal suspend fun EchoTimeViewModel.refreshPendingAiQuote(message: String) {
    val prepared = pendingPreparedAi ?: return
    val scope = prepared.accountScope
    updateBillingState(scope) { it.copy(pendingAiQuote = it.pendingAiQuote?.copy(refreshing = true, quoteChangedMessage = message)) }
    try {
        val quote = serviceBillingRepository.quote(prepared.quoteRequest, scope.userId, scope.deviceId)
        requireCurrentPreparedAiQuote(prepared.quoteScope(), prepared)
        updateBillingState(scope) {
            it.copy(pendingAiQuote = it.pendingAiQuote?.copy(quote = quote, refreshing = false, quoteChangedMessage = message))
        }
    } catch (error: AccountApiException) {
        if (shouldStopBillingErrorHandling(scope, error)) return
        updateBillingState(scope) { it.copy(pendingAiQuote = null) }
        clearPendingPreparedAi()
        handleAiError(error)
    }
}

/**
 * Shows an AI failure: in the progress dialog while it is open, else as a message. A server
 * message is kept; only an empty one falls back to the code's message.
 */
internal fun EchoTimeViewModel.handleAiError(error: Throwable) {
    val message = (error as? AccountApiException)?.let { apiError ->
        apiError.userMessage.takeIf { it.isNotBlank() } ?: AiPhotoRules.taskFailureMessage(apiError.errorCode)
    } ?: AiPhotoRules.taskFailureMessage(null)
    if (_state.value.aiPhotoOperation?.phase == AiOperationDialogPhase.Running) {
        _state.update {
            it.copy(aiPhotoOperation = it.aiPhotoOperation?.copy(phase = AiOperationDialogPhase.Failed, failureMessage = message))
        }
    } else {
        postMessage(message)
    }
}

private fun EchoTimeViewModel.updateAiOperation(scope: BillingAccountOperationScope, transform: (AiPhotoOperation) -> AiPhotoOperation) {
    updateBillingState(scope) { state -> state.copy(aiPhotoOperation = state.aiPhotoOperation?.let(transform)) }
}

private fun AiPreparedInputs.recoveryInput(operation: ServiceOperation) = AiPrepareRecoveryInput(
    clientRequestId = "android-ai-${operation.operationId}",
    operationId = operation.operationId,
    localMediaKey = localMediaKey,
    localMediaName = localMediaName,
    mimeType = mimeType,
    sizeBytes = sizeBytes,
    width = width,
    height = height,
    durationMillis = durationMillis,
    audioMimeType = audioMimeType,
    audioSizeBytes = audioSizeBytes,
    audioDurationMillis = audioDurationMillis,
    audioStartOffsetMillis = audioStartOffsetMillis,
    mode = mode,
    modelOption = modelOption,
    includeAudio = includeAudio,
    locale = AiPhotoRules.LOCALE_ZH_CN,
    allowFallback = allowFallback,
    thinkingEnabled = thinkingEnabled,
)

private class AiPreparedInputs(
    val localMediaKey: String,
    val localMediaName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int? = null,
    val height: Int? = null,
    val durationMillis: Long? = null,
    val audioMimeType: String? = null,
    val audioSizeBytes: Long? = null,
    val audioDurationMillis: Long? = null,
    val audioStartOffsetMillis: Long? = null,
    val mode: String? = null,
    val modelOption: String? = null,
    val includeAudio: Boolean? = null,
    val allowFallback: Boolean = false,
    val thinkingEnabled: Boolean = false,
)

/**
 * The task of a created operation: prepared (or found again when the operation already has one),
 * its media uploaded and completed, executed and polled to its end. The prepare input is recorded
 * before the call and the task bound after it, so an interrupted run can be picked up again. A
 * task that is still running after the polls is left to the history (null).
 */
private suspend fun EchoTimeViewModel.runAiTask(
    scope: BillingAccountOperationScope,
    operation: ServiceOperation,
    capability: String,
    input: AiPrepareRecoveryInput,
    includeAudio: Boolean,
    mediaLabel: String,
    prepareTask: suspend () -> AiPrepareTaskResponse,
    uploadMedia: suspend (Ref.ObjectRef<AiPrepareTaskResponse>) -> AiTaskResponse,
): AiTaskResponse? {
    updateAiOperation(scope) { it.copy(operationId = operation.operationId, reservationExpiresAt = operation.reservationExpiresAt) }
    val found = operation.resourceId?.let { aiRepository.task(it) }
    var task = if (found == null || found.status.trim().lowercase() in setOf("preparing", "prepared")) {
        serviceBillingRepository.stageAiPrepare(operation, input, scope.userId, scope.deviceId)
        val prepare = prepareTask()
        if (!AiPrepareResponseRules.isConsistent(prepare, capability, includeAudio, System.currentTimeMillis())) throw invalidAiResponse()
        serviceBillingRepository.bindTask(
            operation, prepare.taskId, input, prepare.uploadPlanExpiresAt, prepare.reservationExpiresAt, scope.userId, scope.deviceId,
        )
        updateAiOperation(scope) { it.copy(taskId = prepare.taskId, uploadStarted = true, uploadMediaLabel = mediaLabel) }
        uploadMedia(Ref.ObjectRef<AiPrepareTaskResponse>().apply { element = prepare })
    } else {
        found
    }
    val taskId = task.taskId
    updateAiOperation(scope) { it.copy(taskId = taskId, uploadStarted = true, uploadFinished = true) }
    var attempt = 0
    while (true) {
        if (!AiTaskResponseRules.isCommercialTaskConsistent(task, taskId, capability, operation.operationId)) throw invalidAiResponse()
        if (task.status.trim().lowercase() == "canceled") break
        when (AiPhotoRules.taskWaitAction(task.status)) {
            AiTaskWaitAction.Execute -> task = aiRepository.executeTask(task.taskId)
            AiTaskWaitAction.Complete -> break
            AiTaskWaitAction.Poll -> {
                if (attempt >= AiPhotoRules.DEFAULT_TASK_POLL_ATTEMPTS) return null
                if (ServiceBillingRules.isReservationExpired(operation.reservationExpiresAt, System.currentTimeMillis())) {
                    throw localAiReservationDeadline()
                }
                delay(AiPhotoRules.taskPollDelayMillis(attempt++))
                task = aiRepository.task(task.taskId)
            }
        }
    }
    serviceBillingRepository.completeRecovery(operation.operationId, scope.userId, scope.deviceId)
    return task
}

/** The end of a task: its result dialog, a failure in the progress dialog, or 已提交 for a task still running. */
private fun EchoTimeViewModel.showAiTaskEnd(
    scope: BillingAccountOperationScope,
    task: AiTaskResponse?,
    dialog: (AiResult) -> AiPhotoResultDialog,
) {
    val capability = _state.value.aiPhotoOperation?.capability
    when {
        task == null -> updateAiOperation(scope) { it.copy(phase = AiOperationDialogPhase.Submitted) }
        AiPhotoRules.isTaskSucceeded(task.status) -> {
            val result = task.result ?: AiResult(type = task.capability)
            if (_state.value.aiPhotoOperation == null) {
                // The dialog was closed with 稍后查看: the result waits in the history.
                postBillingMessage(scope, AiPhotoRules.completionMessage(task.capability))
            }
            updateBillingState(scope) {
                if (it.aiPhotoOperation == null) it else it.copy(aiPhotoOperation = null, aiPhotoResultDialog = dialog(result))
            }
        }
        else -> {
            val message = AiPhotoRules.taskFailureMessage(task.errorCode)
            if (capability == null) postBillingMessage(scope, message)
            updateAiOperation(scope) { it.copy(phase = AiOperationDialogPhase.Failed, failureMessage = message) }
        }
    }
}

internal suspend fun EchoTimeViewModel.runPhotoAiTask(
    prepared: PendingPreparedAi.Photo,
    operation: ServiceOperation,
    scope: BillingAccountOperationScope,
) {
    val image = prepared.image
    val input = AiPreparedInputs(
        localMediaKey = image.localMediaKey, localMediaName = image.localMediaName, mimeType = image.mimeType,
        sizeBytes = image.sizeBytes, width = image.width, height = image.height, mode = AiPhotoRules.DESCRIBE_MODE_NOTE_DRAFT,
        thinkingEnabled = prepared.thinkingEnabled,
    ).recoveryInput(operation)
    val task = runAiTask(scope, operation, prepared.capability, input, false, "图片", prepareTask = {
        aiRepository.prepareTask(prepared.capability, input.clientRequestId, image, input.mode!!, input.locale, input.thinkingEnabled)
    }) { activePrepare ->
        val etag = try {
            aiRepository.uploadImage(activePrepare.element.upload, image)
        } catch (error: AccountApiException) {
            // Rejected upload credentials: a new plan within the reservation, and one more try.
            if (error.statusCode !in setOf(401, 403)) throw error
            activePrepare.element = refreshUploadPlanWithinReservation(activePrepare.element, scope)
            aiRepository.uploadImage(activePrepare.element.upload, image)
        }
        aiRepository.completeMedia(activePrepare.element.taskId, etag, image.sizeBytes)
    }
    showAiTaskEnd(scope, task) { AiPhotoResultDialog(photoKey = prepared.photo.photoKey, capability = prepared.capability, result = it) }
}

internal suspend fun EchoTimeViewModel.runVideoAiTask(
    prepared: PendingPreparedAi.Video,
    operation: ServiceOperation,
    scope: BillingAccountOperationScope,
) {
    val video = prepared.prepared
    val audio = video.audio?.takeIf { prepared.includeAudio }
    val input = AiPreparedInputs(
        localMediaKey = video.localMediaKey, localMediaName = video.localMediaName, mimeType = video.mimeType,
        sizeBytes = video.sizeBytes, durationMillis = video.durationMillis, audioMimeType = audio?.mimeType,
        audioSizeBytes = audio?.sizeBytes, audioDurationMillis = audio?.durationMillis, audioStartOffsetMillis = audio?.startOffsetMillis,
        modelOption = prepared.modelOption, includeAudio = audio != null, allowFallback = true,
    ).recoveryInput(operation)
    val task = runAiTask(scope, operation, AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE, input, audio != null, "视频", prepareTask = {
        aiRepository.prepareVideoTask(input.clientRequestId, video.copy(audio = audio), prepared.modelOption, audio != null, input.locale)
    }) { activePrepare ->
        val parts = buildMap {
            put("video", AiMediaCompletePart(uploadVideoEtag(activePrepare.element, aiRepository, video), video.sizeBytes))
            if (audio != null) put("audio", AiMediaCompletePart(uploadAudioEtag(activePrepare.element, aiRepository, audio), audio.sizeBytes))
        }
        aiRepository.completeMediaParts(activePrepare.element.taskId, parts)
    }
    showAiTaskEnd(scope, task) {
        AiPhotoResultDialog(
            videoKey = prepared.video.videoKey, capability = AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE, result = it,
            videoModelOption = prepared.modelOption, videoIncludeAudio = audio != null,
        )
    }
}

/**
 * A new upload plan for a task whose plan was refused: the task is prepared again under the same
 * request (the server answers with the same task and a fresh plan) and the new deadlines are
 * recorded, all within the operation's reservation.
 */
internal suspend fun EchoTimeViewModel.refreshUploadPlanWithinReservation(
    prepare: AiPrepareTaskResponse,
    expectedAccount: BillingAccountOperationScope,
): AiPrepareTaskResponse {
    val operationId = prepare.operationId ?: throw invalidAiResponse()
    val recovery = serviceBillingRepository.pendingRecoveries(expectedAccount.userId, expectedAccount.deviceId)
        .firstOrNull { it.operationId == operationId }
    val input = recovery?.aiPrepareInput ?: throw invalidAiResponse()
    val prepared = pendingPreparedAi
    val refreshed = when {
        prepared is PendingPreparedAi.Photo && prepared.image.localMediaKey == input.localMediaKey ->
            aiRepository.prepareTask(recovery.capabilityCode, input.clientRequestId, prepared.image, input.mode.orEmpty(), input.locale, input.thinkingEnabled)
        prepared is PendingPreparedAi.Video && prepared.prepared.localMediaKey == input.localMediaKey ->
            aiRepository.prepareVideoTask(
                input.clientRequestId, prepared.prepared.copy(audio = prepared.prepared.audio?.takeIf { input.includeAudio == true }),
                input.modelOption.orEmpty(), input.includeAudio == true, input.locale,
            )
        else -> throw invalidAiResponse()
    }
    if (
        refreshed.taskId != prepare.taskId ||
        refreshed.reservationExpiresAt != prepare.reservationExpiresAt ||
        !AiPrepareResponseRules.isConsistent(refreshed, recovery.capabilityCode, input.includeAudio == true, System.currentTimeMillis())
    ) {
        throw invalidAiResponse()
    }
    serviceBillingRepository.updateUploadDeadlines(
        operationId, refreshed.uploadPlanExpiresAt, refreshed.reservationExpiresAt, expectedAccount.userId, expectedAccount.deviceId,
    )
    return refreshed
}

/**
 * An operation of an earlier attempt still holds this media: it is looked up and, while it is
 * active, its task is taken up again with the media prepared now; an ended one is cleared so the
 * next attempt is quoted anew.
 */
internal suspend fun EchoTimeViewModel.showPendingMediaRecovery(
    pending: PendingAiQuote,
    pendingOperation: ServiceOperationRecovery,
    quoteScope: AiQuoteOperationScope,
    prepared: PendingPreparedAi,
) {
    val scope = prepared.accountScope
    updateBillingState(scope) {
        it.copy(
            pendingAiQuote = null,
            aiPhotoOperation = AiPhotoOperation(
                photoKey = pending.photoKey,
                videoKey = pending.videoKey,
                capability = pendingOperation.capabilityCode,
                operationClientRequestId = pendingOperation.clientRequestId,
                operationId = pendingOperation.operationId,
            ),
        )
    }
    val operation = serviceBillingRepository.lookupRecoveryOperation(pendingOperation.clientRequestId, scope.userId, scope.deviceId)
    requireCurrentPreparedAiQuote(quoteScope, prepared)
    if (operation.status.trim().uppercase() !in setOf("RESERVED", "RUNNING")) {
        val task = operation.resourceId?.let { aiRepository.task(it) }
        serviceBillingRepository.completeRecovery(operation.operationId, scope.userId, scope.deviceId)
        if (task == null) {
            updateAiOperation(scope) {
                it.copy(phase = AiOperationDialogPhase.Failed, failureMessage = AiPhotoRules.taskFailureMessage(operation.failureCode))
            }
        } else {
            showAiTaskEnd(scope, task) { result ->
                AiPhotoResultDialog(photoKey = pending.photoKey, videoKey = pending.videoKey, capability = operation.capabilityCode, result = result)
            }
        }
        if (isCurrentPreparedAiQuote(quoteScope, prepared)) clearPendingPreparedAi()
        return
    }
    postBillingMessage(scope, "继续处理上次未完成的${AiPhotoRules.capabilityLabel(operation.capabilityCode)}。")
    when (prepared) {
        is PendingPreparedAi.Photo -> {
            val photo = if (prepared.capability == operation.capabilityCode) {
                prepared
            } else {
                prepared.copy(capability = operation.capabilityCode, image = aiRepository.prepareImage(prepared.photo, operation.capabilityCode))
            }
            runPhotoAiTask(photo, operation, scope)
        }
        is PendingPreparedAi.Video -> runVideoAiTask(prepared, operation, scope)
    }
    if (isCurrentPreparedAiQuote(quoteScope, prepared)) clearPendingPreparedAi()
}

/**
 * 取消 in the progress dialog: the local work stops; an operation with no task yet is cancelled,
 * a task is cancelled on the AI service. Until the server confirms the cancel the operation stays
 * recorded and is taken up at the next attempt on the same media.
 */
fun EchoTimeViewModel.cancelAiOperation() {
    val operation = _state.value.aiPhotoOperation ?: return
    val scope = currentBillingScope()
    aiOperationJob?.cancel()
    _state.update { it.copy(aiPhotoOperation = null) }
    clearPendingPreparedAi()
    val operationId = operation.operationId ?: return postMessage("已取消。")
    if (scope == null) return
    viewModelScope.launch {
        try {
            val taskId = operation.taskId
            val canceled = if (taskId == null) {
                serviceBillingRepository.cancelOperation(operationId, scope.userId, scope.deviceId)
                true
            } else {
                val task = aiRepository.deleteTask(taskId)
                AiTaskResponseRules.isCanceledConsistent(task, taskId, operation.capability, operationId).also {
                    if (it) serviceBillingRepository.completeRecovery(operationId, scope.userId, scope.deviceId)
                }
            }
            postBillingMessage(scope, if (canceled) "已取消，本次不扣费。" else localAiReservationDeadline().userMessage)
        } catch (error: AccountApiException) {
            if (!shouldStopBillingErrorHandling(scope, error)) postBillingMessage(scope, error.userMessage)
        }
    }
}

/** 稍后查看 / 关闭: the dialog closes; a task still running ends in the history. */
fun EchoTimeViewModel.dismissAiOperationDialog() {
    _state.update { it.copy(aiPhotoOperation = null) }
}

fun EchoTimeViewModel.dismissAiResultDialog() {
    _state.update { it.copy(aiPhotoResultDialog = null) }
}

/** The text a result adds to a note: its note draft, else its description. */
internal fun AiResult.noteText(): String =
    listOf(noteDraft, description, shortDescription, text).firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()

/** What 复制 copies from a result, by capability. */
internal fun AiResult.copyText(capability: String): String = when (capability) {
    AiPhotoRules.CAPABILITY_PHOTO_OCR -> AiPhotoRules.ocrDisplayText(text ?: visibleText)
    AiPhotoRules.CAPABILITY_VIDEO_DESCRIBE -> AiPhotoRules.videoCopyText(
        shortDescription, description, visualDescription, audioDescription, dialogueSummary, visibleText,
        timeline.joinToString("\n") {
            AiPhotoRules.videoTimelineLine(it.startText, it.endText, it.startMs, it.endMs, it.text, it.visual, it.speech, it.audio)
        }.ifBlank { null },
        noteDraft,
    )
    else -> AiPhotoRules.descriptionCopyText(shortDescription ?: description, details, visibleText, noteDraft)
}

/**
 * 追加到备注 / 替换备注 of a result: the note of its photo or video is saved and the lists
 * refreshed. It runs in the view model, so closing the dialog does not stop it.
 */
internal fun EchoTimeViewModel.saveAiResultNote(photoKey: String?, videoKey: String?, text: String, append: Boolean) {
    val draft = AiPhotoRules.normalizedEditableNoteDraft(text)
    val photo = _state.value.allPhotos.firstOrNull { it.photoKey == photoKey }
    val video = _state.value.allVideos.firstOrNull { it.videoKey == videoKey }
    if (photo == null && video == null) return postMessage("原${if (videoKey != null) "视频" else "图片"}已不在本机。")
    viewModelScope.launch {
        try {
            if (photo != null) {
                saveNoteDraft(append = append, photo = photo, text = draft)
                refreshState()
            } else if (video != null) {
                saveVideoNoteDraft(append = append, video = video, text = draft)
                refreshVideoState()
            }
            postMessage("备注已保存")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            postMessage(error.message ?: "备注保存失败。")
        }
    }
}
