/*
 * Builds one archive package row for a lazy list. It looks up the file at the given index and
 * connects it to Compose state that all rows share. The row receives its position, the
 * multi-select flag, whether its id is selected, its accessibility actions, and long-press and
 * click handlers. Each action and handler is created inside remember, keyed on the file and its
 * collaborators, so it is reused across recompositions until those keys change. All of them
 * receive the same MutableState holders, so a write to selectedIds or renameTarget by one row
 * reaches every row that reads it.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.view.View

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchivePackageListItem(
    private val items: List<ArchivePackageFile>,
    private val context: Context,
    private val viewModel: EchoTimeViewModel,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
    private val multiSelect: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val renameTarget: MutableState<ArchivePackageFile?>,
    private val deleteTargets: MutableState<List<ArchivePackageFile>>,
    private val actionTarget: MutableState<ArchivePackageFile?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index out of range throws IndexOutOfBoundsException.
        val file = items[index]
        // The position shown starts at one, so the item at index 0 is shown as row 1.
        ArchivePackageRow(
            index + 1,
            file,
            multiSelect.value,
            file.id in selectedIds.value,
            if (multiSelect.value) {
                // The share, rename and delete actions are left out while multi-select is on.
                // Reading multiSelect.value here makes the row recompose when the mode changes.
                emptyList()
            } else {
                listOf(
                    accessibilityAction(
                        label = "分享",
                        action = remember(context, viewModel, file) {
                            // Because file is one of the keys, a different file at the same index
                            // gets a new share action rather than one still bound to the old file.
                            ShareArchivePackageAction(file, context, viewModel)
                        },
                    ),
                    accessibilityAction(
                        label = "重命名",
                        action = remember(file) { RenameArchivePackageRequest(file, renameTarget) },
                    ),
                    accessibilityAction(
                        label = "删除",
                        action = remember(file) { DeleteArchivePackageRequest(file, deleteTargets) },
                    ),
                )
            },
            remember(hapticFeedback, view, file) {
                // The handler is given the state holders rather than their current values, so it
                // works on whatever state exists when it runs.
                LongPressArchivePackageAction(
                    file = file,
                    multiSelect = multiSelect,
                    hapticFeedback = hapticFeedback,
                    view = view,
                    selectedIds = selectedIds,
                    actionTarget = actionTarget,
                )
            },
            remember(hapticFeedback, viewModel, file) {
                ClickArchivePackageAction(
                    file = file,
                    hapticFeedback = hapticFeedback,
                    viewModel = viewModel,
                    multiSelect = multiSelect,
                    selectedIds = selectedIds,
                )
            },
        )
    }

}
