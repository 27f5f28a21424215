package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiPrepareTaskResponse
import com.soltevik.echotime.data.ai.AiPreparedVideo
import com.soltevik.echotime.data.ai.AiRepository

/**
 * Never throws for a missing video entry, unlike the audio upload, because of the fallback.
 */
internal suspend fun uploadVideoEtag(
    prepare: AiPrepareTaskResponse,
    repository: AiRepository,
    preparedVideo: AiPreparedVideo,
): String {
    // Falls back to the general upload plan when no video-specific one is given.
    val plan = prepare.uploads["video"] ?: prepare.upload
    return repository.uploadVideo(plan, preparedVideo)
}
