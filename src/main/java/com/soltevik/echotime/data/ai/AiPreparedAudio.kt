/*
 * Describes a local audio file with its type, size and timing.
 */
package com.soltevik.echotime.data.ai

import java.io.File

data class AiPreparedAudio(
    val file: File,
    val mimeType: String,
    val sizeBytes: Long,
    val durationMillis: Long,
    val startOffsetMillis: Long,
    val fileName: String
)
