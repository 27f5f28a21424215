package com.soltevik.echotime.data.ai

/**
 * A corner of an OCR block, in the uploaded image's pixel coordinates.
 */
data class AiOcrPoint(
    val x: Double,
    val y: Double
)
