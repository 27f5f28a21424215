/*
 * One timeline entry from startMs to endMs, with display texts, optional visual, speech and audio
 * parts, and an approximate flag that defaults to true.
 */
package com.soltevik.echotime.data.ai

data class AiVideoTimelineItem(val startMs: Long, val endMs: Long, val startText: String, val endText: String, val text: String, val visual: String? = null, val speech: String? = null, val audio: String? = null, val approximate: Boolean = true)
