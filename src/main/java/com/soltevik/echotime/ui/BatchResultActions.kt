/*
 * Derives the action labels for one batch item from its state string and whether it has a result,
 * and builds copyable description text from a task's result.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.domain.rules.AiPhotoRules

fun batchResultActions(state: String, hasResult: Boolean): List<String> = buildList {
    // Pending or waiting items get no actions; for example, "failed" with a result gives retry
    // plus the three result actions.
    if (state !in setOf("pending", "waiting")) {
        if (state in setOf("failed", "ready", "conflict")) add("重试")
        if (hasResult) {
            addAll(listOf("朗读详细描述", "修改备注", "继续提问"))
        }
    }
}

fun AiTaskResponse.batchDescription(): String =
    result?.let {
        AiPhotoRules.descriptionCopyText(
            it.shortDescription,
            it.details ?: it.description,
            it.visibleText,
            null
        )
    }.orEmpty()
