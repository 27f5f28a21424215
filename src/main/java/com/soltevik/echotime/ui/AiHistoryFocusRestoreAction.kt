/*
 * Runs for one AI history row: it reports restored focus when this row's task is the return
 * target, then may ask for the next page.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiTaskResponse

internal class AiHistoryFocusRestoreAction(
    private val returnTaskId: String?,
    private val task: AiTaskResponse,
    private val onFocusRestored: () -> Unit,
    private val index: Int,
    private val items: List<AiTaskResponse>,
    private val state: AiHistoryPaging,
    private val onLoadMore: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (returnTaskId == task.taskId) {
            onFocusRestored()
        }
        // With 30 items, indexes 20 and up trigger loading, but only while nothing is loading and
        // no error is set; under 10 items, every index qualifies.
        if (index >= items.size - 10 && !state.loading && state.error == null) {
            onLoadMore()
        }
    }
}
