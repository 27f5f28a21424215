/*
 * Adapts the shared photo-filter reset into a no-argument callback: the seven state holders
 * captured at construction are handed to clearAlbumHomePhotoFilters each time it is invoked.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

internal class AlbumHomeClearPhotoFilters(
    private val selectedPhotoDay: MutableState<Long?>,
    private val photoDateEmptyResult: MutableState<Boolean>,
    private val selectedPhotoKeyword: MutableState<String>,
    private val photoKeywordDraft: MutableState<String>,
    private val photoKeywordMode: MutableState<Boolean>,
    private val photoNoteStatus: MutableState<String>,
    private val photoGroupStatus: MutableState<String>
) : () -> Unit {
    /**
     * Each call forwards the same captured holders, so repeated calls reset the same state
     * objects.
     */
    override fun invoke() {
        clearAlbumHomePhotoFilters(
            selectedPhotoDay = selectedPhotoDay,
            photoDateEmptyResult = photoDateEmptyResult,
            selectedPhotoKeyword = selectedPhotoKeyword,
            photoKeywordDraft = photoKeywordDraft,
            photoKeywordMode = photoKeywordMode,
            photoNoteStatus = photoNoteStatus,
            photoGroupStatus = photoGroupStatus
        )
    }
}
