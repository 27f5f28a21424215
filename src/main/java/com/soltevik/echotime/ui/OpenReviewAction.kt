/*
 * Packs both controllers, the candidate list, the read-only batch and scan states, and the
 * writable multi-select and selection states into one no-argument callback.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.soltevik.echotime.domain.model.PhotoItem

private class OpenReviewAction(
    private val scanner: BlackPhotoController,
    private val review: PhotoBatchController,
    private val candidates: List<PhotoItem>,
    private val batch: State<PhotoBatchScreenState>,
    private val state: State<BlackPhotoState>,
    private val multi: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Passes all seven captured values to openReview in constructor order.
     */
    override fun invoke() = openReview(scanner, review, candidates, batch, state, multi, selected)
}
