/*
 * Renders one AI history row per list index: invoke looks up the task, derives its display number,
 * scroll-target and selection flags, and passes them with the held callbacks to AiHistoryRow,
 * together with a per-row focus-restore action kept across recompositions.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.domain.rules.AiHistorySourceInfo

internal class AiHistoryListItemContent(
    private val items: List<AiTaskResponse>,
    private val returnTaskId: String?,
    private val onFocusRestored: () -> Unit,
    private val itemsInlined: List<AiTaskResponse>,
    private val paging: AiHistoryPaging,
    private val onLoadMore: () -> Unit,
    private val sourceForTask: (AiTaskResponse) -> AiHistorySourceInfo,
    private val multiSelect: Boolean,
    private val selectedTaskIds: Set<String>,
    private val onOpen: (AiTaskResponse) -> Unit,
    private val onOpenSource: (AiTaskResponse) -> Unit,
    private val onToggleSelect: (AiTaskResponse) -> Unit,
    private val onLongSelect: (AiTaskResponse) -> Unit,
    private val onCopy: (AiTaskResponse) -> Unit,
    private val onAppendNote: (AiTaskResponse) -> Unit,
    private val onReplaceNote: (AiTaskResponse) -> Unit,
    private val canSaveNote: (AiTaskResponse) -> Boolean,
    private val onDelete: (AiTaskResponse) -> Unit
) {
    /**
     * The index must lie within items, or the lookup throws; index 0 is shown as number 1.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Only the row whose taskId equals returnTaskId becomes the scroll target.
        val scrollTarget = returnTaskId == task.taskId
        // The action is rebuilt only when one of these keys changes, so the same instance survives
        // recompositions otherwise.
        val onBecameVisible = remember(returnTaskId, task, onFocusRestored, index, itemsInlined, paging, onLoadMore) {
            AiHistoryFocusRestoreAction(returnTaskId, task, onFocusRestored, index, itemsInlined, paging, onLoadMore)
        }
        // sourceForTask and canSaveNote are evaluated for this task on each call, while the other
        // callbacks pass through unchanged.
        AiHistoryRow(
            number = index + 1,
            scrollTarget = scrollTarget,
            onBecameVisible = onBecameVisible,
            task = task,
            source = sourceForTask(task),
            multiSelect = multiSelect,
            selected = selectedTaskIds.contains(task.taskId),
            onOpen = onOpen,
            onOpenSource = onOpenSource,
            onToggleSelect = onToggleSelect,
            onLongSelect = onLongSelect,
            onCopy = onCopy,
            onAppendNote = onAppendNote,
            onReplaceNote = onReplaceNote,
            canSaveNote = canSaveNote(task),
            onDelete = onDelete
        )
    }
}
