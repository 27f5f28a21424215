package com.soltevik.echotime.data.ai

/**
 * A follow-up question on a task; answer stays null until the service has answered it.
 */
data class AiTaskQuestion(
    val clientRequestId: String,
    val question: String,
    val answer: String? = null
)
