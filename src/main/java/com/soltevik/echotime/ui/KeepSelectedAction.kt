/*
 * Captures the scanner, the selection state and the multi-select state, so keepSelected can run
 * later as a plain no-argument callback.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

private class KeepSelectedAction(
    private val scanner: BlackPhotoController,
    private val selected: MutableState<Set<String>>,
    private val multi: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = keepSelected(scanner, selected, multi)
}
