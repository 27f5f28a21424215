/*
 * Packs five photo-filter state holders into a no-argument callback that hands them all to
 * clearPhotoFilters.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

internal class ClearPhotoFiltersAction(
    private val selectedPhotoDay: MutableState<Long?>,
    private val photoDateEmptyResult: MutableState<Boolean>,
    private val selectedPhotoKeyword: MutableState<String>,
    private val photoKeywordDraft: MutableState<String>,
    private val photoKeywordMode: MutableState<Boolean>
) : () -> Unit {
    /**
     * Named arguments keep each holder matched to its parameter, since three share the
     * MutableState<String> type and could be swapped silently.
     */
    override fun invoke() = clearPhotoFilters(
        selectedPhotoDay = selectedPhotoDay,
        photoDateEmptyResult = photoDateEmptyResult,
        selectedPhotoKeyword = selectedPhotoKeyword,
        photoKeywordDraft = photoKeywordDraft,
        photoKeywordMode = photoKeywordMode
    )
}
