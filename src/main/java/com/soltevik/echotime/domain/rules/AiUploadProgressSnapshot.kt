/*
 * Holds one upload progress reading and derives a whole percentage from it.
 */
package com.soltevik.echotime.domain.rules

import kotlin.math.roundToInt

data class AiUploadProgressSnapshot(
    val uploadedBytes: Long,
    val totalBytes: Long,
    val bytesPerSecond: Long
) {
    /**
     * Null when the total is zero or negative; 150 of 200 bytes gives 75, and overshoot clamps to
     * 100.
     */
    val percent: Int?
        get() = if (totalBytes <= 0L) {
            null
        } else {
            (uploadedBytes.coerceAtLeast(0L).toDouble() / totalBytes.toDouble() * 100.0)
                .roundToInt()
                .coerceIn(0, 100)
        }
}
