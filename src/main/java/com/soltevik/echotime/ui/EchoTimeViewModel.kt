package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountProfile
import com.soltevik.echotime.data.ai.AiSettingsOptions
import com.soltevik.echotime.domain.rules.AiOperationDialogPhase
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.AiRunningStage

private const val AI_STAGE_RETRY_ATTEMPTS = 2

internal fun EchoTimeUiState.withAccountProfile(profile: AccountProfile): EchoTimeUiState {
    return copy(
        currentUserId = profile.userId,
        accountStatus = profile.status,
        accountNickname = profile.nickname,
        accountPhoneMasked = profile.phoneMasked,
        accountLastLoginIp = profile.lastLoginIp,
        accountLastUsedIp = profile.lastUsedIp,
        accountLastUsedAt = profile.lastUsedAt
    )
}

/**
 * Photo and Video keep the key in different nested objects.
 */
internal val PendingPreparedAi.localMediaKey: String
    get() = when(this) {
        is PendingPreparedAi.Photo -> image.localMediaKey
        is PendingPreparedAi.Video -> prepared.localMediaKey
    }

internal fun AiSettingsOptions.isCapabilityEnabled(capability: String): Boolean {
    // Any enabled entry with a matching capability is enough. An empty list, or only disabled
    // matches, gives false.
    return capabilities.any { it.capability == capability && it.enabled }
}

internal fun AiPhotoOperation.currentStatusMessage(): String {
    val runningStage = AiPhotoRules.runningStage(
        hasClientRequestId = operationClientRequestId != null,
        hasOperationId = operationId != null,
        hasTaskId = taskId != null,
        uploadStarted = uploadStarted,
        uploadFinished = uploadFinished
    )
    // The upload message is used only while Running. Other phases use the general message,
    // whatever the upload flags say.
    return if (phase == AiOperationDialogPhase.Running && runningStage == AiRunningStage.Uploading) {
        AiPhotoRules.uploadDialogMessage(uploadMediaLabel)
    } else {
        AiPhotoRules.operationDialogMessage(capability, phase, failureMessage, runningStage)
    }
}

/**
 * This returns the exception without throwing it.
 */
internal fun localAiReservationDeadline(): AccountApiException {
    return AccountApiException("已停止本机操作，识别结果和扣费情况待确认。", 400, "ai_local_reservation_deadline")
}
