/*
 * Returns the item lambda for a lazy list, which renders items[index] as an archive package row;
 * index must be within the bounds of items, and the row shows it 1-based, so index 0 displays as
 * 1. The multi-select flag and selection membership are read from the holders on each composition.
 * The click and long-click handlers receive the holders themselves, so they can change the
 * selection and targets, and the next composition picks up those changes.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.data.share.ArchivePackageFile

// Content of one archive package row; per-row accessibility actions are hidden while multi-selecting.
internal fun archivePackageItemContent(
    items: List<ArchivePackageFile>,
    context: Context,
    viewModel: EchoTimeViewModel,
    hapticFeedback: HapticFeedback,
    view: View,
    multiSelect: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    renameTarget: MutableState<ArchivePackageFile?>,
    deleteTargets: MutableState<List<ArchivePackageFile>>,
    actionTarget: MutableState<ArchivePackageFile?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val file = items[index]
    ArchivePackageRow(
        index = index + 1,
        file = file,
        multiSelect = multiSelect.value,
        selected = file.id in selectedIds.value,
        customActions = if (multiSelect.value) {
            emptyList()
        } else {
            // Each action object is bound to this row's file plus only the holder, context or view
            // model it acts on.
            listOf(
                accessibilityAction("\u5206\u4eab", ArchivePackageShareAction(file, context, viewModel)),
                accessibilityAction("\u91cd\u547d\u540d", ArchivePackageRenameAction(file, renameTarget)),
                accessibilityAction("\u5220\u9664", ArchivePackageDeleteAction(file, deleteTargets)),
            )
        },
        onClick = ArchiveSelectAction(
            file = file,
            multiSelectState = multiSelect,
            hapticFeedback = hapticFeedback,
            view = view,
            selectedIdsState = selectedIds,
            actionTargetState = actionTarget,
        ),
        onLongClick = ArchiveMultiSelectAction(
            file = file,
            hapticFeedback = hapticFeedback,
            viewModel = viewModel,
            multiSelectState = multiSelect,
            selectedIdsState = selectedIds,
        ),
    )
}
