package com.soltevik.echotime.domain.rules

import kotlin.math.max

/**
 * Pure pixel-level predicate for near-black images.
 */
object BlackImageRules {
    fun isCandidate(pixels: IntArray): Boolean {
        // Fewer than 64 pixels, empty included, is rejected, keeping later divisions by size off
        // zero.
        if (pixels.size < 64) return false
        var dark = 0
        var sumLuma = 0.0
        var sumSquares = 0.0

        pixels.forEach { color ->
            // Pixels that are not (nearly) opaque cannot be pure black.
            if ((color ushr 24) < 250) return false

            val red = (color ushr 16) and 0xFF
            val green = (color ushr 8) and 0xFF
            val blue = color and 0xFF

            // Allow slight noise while rejecting clearly bright content early.
            if (max(red, max(green, blue)) > 24) return false

            // Weights sum to 256, so grey 24,24,24 gives luma 24.
            val luma = (red * 54 + green * 183 + blue * 19) / 256.0
            if (luma <= 16.0) dark++
            sumLuma += luma
            sumSquares += luma * luma
        }

        val average = sumLuma / pixels.size
        val variance = sumSquares / pixels.size - average * average
        // Needs at least 99.5% of pixels at luma 16 or below.
        return average <= 8.0 && variance <= 16.0 && dark.toDouble() / pixels.size >= 0.995
    }
}
