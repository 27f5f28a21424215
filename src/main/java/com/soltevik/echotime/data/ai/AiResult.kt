/*
 * Holds the output of one AI task as an immutable value whose only required field is type.
 */
package com.soltevik.echotime.data.ai

/**
 * Every other field defaults to null, false or an empty list, so a caller sets only what a result
 * actually carries.
 */
data class AiResult(
    val type: String,
    val provider: String? = null,
    val model: String? = null,
    val requestedProvider: String? = null,
    val actualProvider: String? = null,
    val fallbackUsed: Boolean = false,
    val promptVersion: Int? = null,
    val description: String? = null,
    val shortDescription: String? = null,
    val details: String? = null,
    val visibleText: String? = null,
    val visualDescription: String? = null,
    val audioDescription: String? = null,
    val dialogueSummary: String? = null,
    val noteDraft: String? = null,
    val text: String? = null,
    val blocks: List<AiOcrBlock> = emptyList(),
    val timeline: List<AiVideoTimelineItem> = emptyList(),
    val warnings: List<String> = emptyList(),
    val createdAt: Long? = null
)
