package com.soltevik.echotime.data.ai

/**
 * Upload result of one part ("image", "video" or "audio") sent to media/complete; a null field is
 * sent as JSON null.
 */
data class AiMediaCompletePart(
    val etag: String?,
    val sizeBytes: Long?,
    val sha256: String? = null
)
