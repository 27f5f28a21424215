/*
 * An immutable value holding a client request id and operation id with media details (size,
 * dimensions, duration), optional audio track details and processing options: mode, model option,
 * locale, and fallback and thinking flags.
 */
package com.soltevik.echotime.data.servicebilling

data class AiPrepareRecoveryInput(
    val clientRequestId: String,
    val operationId: String,
    val localMediaKey: String?,
    val localMediaName: String?,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int?,
    val height: Int?,
    val durationMillis: Long?,
    val audioMimeType: String?,
    val audioSizeBytes: Long?,
    val audioDurationMillis: Long?,
    val audioStartOffsetMillis: Long?,
    val mode: String?,
    val modelOption: String?,
    val includeAudio: Boolean?,
    val locale: String,
    val allowFallback: Boolean,
    val thinkingEnabled: Boolean
)
