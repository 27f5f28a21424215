/*
 * Uploads prepared AI audio with the plan stored under the "audio" key of the prepare response,
 * and returns the string that the repository gives back.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.ai.AiPrepareTaskResponse
import com.soltevik.echotime.data.ai.AiPreparedAudio
import com.soltevik.echotime.data.ai.AiRepository

internal suspend fun uploadAudioEtag(
    prepare: AiPrepareTaskResponse,
    repository: AiRepository,
    audio: AiPreparedAudio,
): String {
    // There is no fallback plan, so a missing "audio" entry throws AccountApiException with the
    // error code ai_upload_failed.
    val plan = prepare.uploads["audio"]
        ?: throw AccountApiException("AI 音频上传参数缺失。", errorCode = "ai_upload_failed")
    return repository.uploadAudio(plan, audio)
}
