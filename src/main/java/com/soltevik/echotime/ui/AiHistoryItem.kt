/*
 * Draws one row of the AI-history list for a lazy indexed list. The change-mask test is the same
 * as for the device rows. When the row must be drawn, it reads items[index] and works out three
 * things for that task: its source info through sourceForTask, whether it is selected, and whether
 * its note can be saved. It then hands these, with the shared multiSelect flag and the callbacks,
 * to AiHistoryRow. The callbacks are passed through unchanged, so each row receives the same
 * instances.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.domain.rules.AiHistorySourceInfo

internal class AiHistoryItem(
    private val items: List<AiTaskResponse>,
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
    private val onDelete: (AiTaskResponse) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition.
        var dirty = if ((changed and 6) == 0) {
            changed or (if (composer.changed(lazyItemScope)) 4 else 2)
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A new scope or index removes bit 2 or 16 from the masked value, so it no longer equals
        // 146 and the row is drawn again.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-749512070)
            sourceInformation(composer, "CN(index,task)*4221@180209L682:EchoTimeApp.kt#m1hvpz")
            // The shown number is index + 1, so the first task shows 1. Selection is true only
            // when the task's taskId is in selectedTaskIds. The final mask adds the $stable flags
            // of AiTaskResponse and AiHistorySourceInfo, shifted left by 3 and 6.
            AiHistoryRow(
                index + 1,
                item,
                sourceForTask(item),
                multiSelect,
                selectedTaskIds.contains(item.taskId),
                onOpen,
                onOpenSource,
                onToggleSelect,
                onLongSelect,
                onCopy,
                onAppendNote,
                onReplaceNote,
                canSaveNote(item),
                onDelete,
                composer,
                (AiTaskResponse.`$stable` shl 3) or (AiHistorySourceInfo.`$stable` shl 6),
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipped rows keep the output they had before.
        composer.skipToGroupEnd()
    }
}
