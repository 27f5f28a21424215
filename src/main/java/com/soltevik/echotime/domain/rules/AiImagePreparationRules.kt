/*
 * Sizing and compression rules for getting a still image ready for AI upload. The functions do no
 * bitmap work themselves. The intended sequence is: pick a power-of-two decode sample with
 * sampleSize, scale the decoded size with scaledDimensions, then encode JPEG. Encoding starts at
 * the first quality step and steps down with nextJpegQuality until isAcceptableCompressedSize
 * accepts the bytes or no step remains. The file-descriptor and decoder checks pick alternative
 * decode routes.
 */
package com.soltevik.echotime.domain.rules

import android.os.Build
import kotlin.math.roundToInt

object AiImagePreparationRules {

    const val TARGET_MAX_DIMENSION = 1_600
    /**
     * 2 MiB, which is 2,097,152 bytes.
     */
    const val MAX_UPLOAD_BYTES = 2L * 1024L * 1024L
    const val OUTPUT_MIME_TYPE = "image/jpeg"

    /**
     * Ordered from highest to lowest quality, and nextJpegQuality walks it in that order.
     */
    private val QualitySteps = listOf(90, 82, 74, 66, 58, 50)

    fun localFailureMessage(failure: AiImageLocalFailure): String = when (failure) {
        AiImageLocalFailure.Open ->
            "无法打开当前图片，请确认照片权限后刷新重试。"
        AiImageLocalFailure.Decode ->
            "当前图片格式暂不支持 AI 处理，请换一张图片重试。"
        AiImageLocalFailure.Compress ->
            "图片压缩失败，请稍后重试。"
    }

    // Largest power-of-two sample size that keeps both halved sides at or above maxDimension.
    fun sampleSize(
        width: Int,
        height: Int,
        maxDimension: Int = TARGET_MAX_DIMENSION,
    ): Int {
        // Invalid sizes mean no subsampling.
        if (width <= 0 || height <= 0 || maxDimension <= 0) return 1

        var sample = 1
        var sampledWidth = width
        var sampledHeight = height
        // Halving continues while either side would stay at or above the limit. Example: 4000x3000
        // at 1600 halves once to 2000x1500, because 1000 and 750 would both fall below, so the
        // result is 2.
        while (sampledWidth / 2 >= maxDimension || sampledHeight / 2 >= maxDimension) {
            sample *= 2
            sampledWidth /= 2
            sampledHeight /= 2
        }
        return sample
    }

    fun scaledDimensions(
        width: Int,
        height: Int,
        maxDimension: Int = TARGET_MAX_DIMENSION,
    ): Pair<Int, Int> {
        if (width <= 0 || height <= 0 || maxDimension <= 0) return width to height
        val sourceMax = maxOf(width, height)
        // Images that already fit are returned unchanged and never upscaled.
        if (sourceMax <= maxDimension) return width to height
        val scale = maxDimension.toDouble() / sourceMax.toDouble()
        // The shorter side can round to zero. For 10000x3 the scale is 0.16, giving 0.48 for the
        // height, so it is forced to 1.
        val scaledWidth = (width * scale).roundToInt().coerceAtLeast(1)
        val scaledHeight = (height * scale).roundToInt().coerceAtLeast(1)
        return scaledWidth to scaledHeight
    }

    fun jpegQualitySteps(): List<Int> = QualitySteps

    fun nextJpegQuality(current: Int): Int? {
        val index = QualitySteps.indexOf(current)
        // An unknown quality or the last step (50) yields null, meaning no lower quality remains.
        // For example, 90 gives 82 and 85 gives null.
        if (index < 0 || index >= QualitySteps.lastIndex) return null
        return QualitySteps[index + 1]
    }

    /**
     * Zero bytes counts as a failed encode, and exactly MAX_UPLOAD_BYTES is still accepted.
     */
    fun isAcceptableCompressedSize(
        byteCount: Long,
        maxBytes: Long = MAX_UPLOAD_BYTES,
    ): Boolean = byteCount in 1L..maxBytes

    fun shouldRetryWithFileDescriptor(
        streamReadFailed: Boolean,
        decodedWidth: Int,
        decodedHeight: Int,
    ): Boolean = streamReadFailed || decodedWidth <= 0 || decodedHeight <= 0

    /**
     * Build.VERSION_CODES.P is API level 28.
     */
    fun shouldUseImageDecoderFallback(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.P
}
