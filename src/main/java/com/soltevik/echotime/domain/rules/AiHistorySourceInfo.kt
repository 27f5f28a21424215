/*
 * A source lookup result: match flag, list line, spoken text and detail lines.
 */
package com.soltevik.echotime.domain.rules

data class AiHistorySourceInfo(
    val matched: Boolean,
    val listLine: String,
    val accessibilityText: String,
    val detailLines: List<String>
)
