/*
 * Wraps the scanner, the candidate photos, the selection state and the delete handler into a
 * no-argument callback that runs deleteSelected when invoked.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.PhotoItem

private class DeleteSelectedAction(
    private val scanner: BlackPhotoController,
    private val onDelete: (List<PhotoItem>) -> Unit,
    private val candidates: List<PhotoItem>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * deleteSelected takes onDelete last, so the argument order differs from the constructor's.
     */
    override fun invoke() = deleteSelected(scanner, candidates, selected, onDelete)
}
