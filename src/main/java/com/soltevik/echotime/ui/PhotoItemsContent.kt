/*
 * Draws one photo row of a multi-select lazy list, chosen by index. The selection mark depends on
 * whether the photo's key is in the shared selectedPhotoKeys set. Tap and long press each build a
 * PhotoToggleAction on that same set, so either gesture flips the selection.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.domain.model.PhotoItem

class PhotoItemsContent(
    private val items: List<Any>,
    private val state: EchoTimeUiState,
    private val selectedPhotoKeys: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry of items must be a PhotoItem, because any other type makes this cast throw.
        val photo = items[index] as PhotoItem
        val selected = selectedPhotoKeys.value.contains(photo.photoKey)
        // Rows are numbered from 1, so index 0 is shown as number 1.
        PhotoRow(
            number = index + 1,
            photo = photo,
            speechSettings = state.photoSpeechSettings,
            multiSelect = true,
            selected = selected,
            accessibilityActions = emptyList(),
            onClick = PhotoToggleAction(photo, selectedPhotoKeys, hapticFeedback, view),
            onLongClick = PhotoToggleAction(photo, selectedPhotoKeys, hapticFeedback, view),
        )
    }
}
