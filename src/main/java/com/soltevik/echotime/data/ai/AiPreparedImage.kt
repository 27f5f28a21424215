/*
 * Carries encoded image bytes with their MIME type, pixel dimensions and local media identifiers.
 */
package com.soltevik.echotime.data.ai

data class AiPreparedImage(
    val bytes: ByteArray,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val fileName: String,
    val localMediaKey: String,
    val localMediaName: String,
) {
    /**
     * Computed from the byte array on each read.
     */
    val sizeBytes: Long get() = bytes.size.toLong()
}
