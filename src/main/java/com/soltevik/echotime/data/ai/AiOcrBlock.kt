package com.soltevik.echotime.data.ai

/**
 * One recognized text block; confidence may be absent and box lists the corner points in order.
 */
data class AiOcrBlock(
    val text: String,
    val confidence: Double?,
    val box: List<AiOcrPoint>
)
