/*
 * Handles a tap on an archive file row, and the current multi-select flag decides what the tap
 * does.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.data.share.ArchivePackageFile

class ArchiveSelectAction(
    private val file: ArchivePackageFile,
    private val multiSelectState: MutableState<Boolean>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
    private val selectedIdsState: MutableState<Set<String>>,
    private val actionTargetState: MutableState<ArchivePackageFile?>,
) : () -> Unit {
    override fun invoke() {
        // In multi-select mode the tap toggles this file's selection, with haptics and the view
        // passed along. Otherwise the file becomes the action target, and the selection is left
        // unchanged.
        if (multiSelectState.value) {
            archivePackageManagerToggleSelection(hapticFeedback, view, selectedIdsState, file)
        } else {
            actionTargetState.value = file
        }
    }
}
