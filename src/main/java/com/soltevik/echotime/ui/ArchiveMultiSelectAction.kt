/*
 * Bundles one archive file with haptic feedback, the view model and the multi-select and
 * selected-ID states, and on each invoke passes them all to archivePackageManagerEnterMultiSelect,
 * with the file last.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchiveMultiSelectAction(
    private val file: ArchivePackageFile,
    private val hapticFeedback: HapticFeedback,
    private val viewModel: EchoTimeViewModel,
    private val multiSelectState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        archivePackageManagerEnterMultiSelect(hapticFeedback, viewModel, multiSelectState, selectedIdsState, file)
    }
}
