/*
 * Holds a list of AI task responses together with its total, limit and offset counts.
 */
package com.soltevik.echotime.data.ai

data class AiTaskHistoryList(
    val items: List<AiTaskResponse>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
