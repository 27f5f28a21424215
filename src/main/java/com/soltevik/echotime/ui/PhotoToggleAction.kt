/*
 * Click callback tied to one photo. Each call passes that photo, the shared key set, the haptics
 * and the view to togglePhoto.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.soltevik.echotime.domain.model.PhotoItem

internal class PhotoToggleAction(
    private val photo: PhotoItem,
    private val selectedPhotoKeys: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        togglePhoto(selectedPhotoKeys, hapticFeedback, view, photo)
    }
}
