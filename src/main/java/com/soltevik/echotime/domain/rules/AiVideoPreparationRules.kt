/*
 * Limits and user messages for preparing a video for AI upload. Only MP4 passes the MIME check.
 * The caps are 512 MiB for the video, 100 MiB for the audio upload and ten minutes of duration.
 */
package com.soltevik.echotime.domain.rules

import java.util.Locale

object AiVideoPreparationRules {

    const val MAX_UPLOAD_BYTES = 512L * 1024L * 1024L
    const val MAX_AUDIO_UPLOAD_BYTES = 100L * 1024L * 1024L
    /**
     * Ten minutes is 600,000 ms.
     */
    const val MAX_DURATION_MILLIS = 10L * 60L * 1000L
    const val OUTPUT_MIME_TYPE = "video/mp4"
    const val AUDIO_OUTPUT_MIME_TYPE = "audio/mp4"
    const val AUDIO_OUTPUT_SUFFIX = ".m4a"

    /**
     * Trimmed and case-insensitive, so " Video/MP4 " passes while any other type fails.
     */
    fun isSupportedMimeType(mimeType: String): Boolean =
        mimeType.trim().lowercase(Locale.US) == OUTPUT_MIME_TYPE

    fun localFailureMessage(failure: AiVideoLocalFailure): String = when (failure) {
        AiVideoLocalFailure.Open ->
            "无法打开当前视频，请确认视频权限后刷新重试。"
        AiVideoLocalFailure.Copy ->
            "视频准备失败，请稍后重试。"
        AiVideoLocalFailure.UnsupportedMimeType ->
            "当前仅支持 MP4 视频，请先转换格式后重试。"
        AiVideoLocalFailure.TooLarge ->
            "视频超过 512MB，请压缩后重试。"
        AiVideoLocalFailure.TooLong ->
            "视频超过 10 分钟，请截取或压缩后重试。"
        AiVideoLocalFailure.MissingDuration ->
            "无法读取视频时长，请换一个视频重试。"
    }
}
