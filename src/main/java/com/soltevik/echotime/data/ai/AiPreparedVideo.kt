/*
 * Describes a prepared video backed by a file, with optional audio, and deletes both files on
 * cleanup.
 */
package com.soltevik.echotime.data.ai

import java.io.File

data class AiPreparedVideo(
    val file: File,
    val mimeType: String,
    val sizeBytes: Long,
    val durationMillis: Long,
    val fileName: String,
    val localMediaKey: String,
    val localMediaName: String,
    val audio: AiPreparedAudio? = null,
) {
    fun deleteTempFile() {
        // runCatching swallows errors here so the audio file is still deleted.
        runCatching { file.delete() }
        audio?.let { runCatching { it.file.delete() } }
    }
}
