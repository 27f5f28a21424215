/*
 * Wraps one photo, the shared set of selected keys and the feedback targets into a no-argument
 * callback that passes them to togglePhoto.
 */
package com.soltevik.echotime.ui

import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.soltevik.echotime.domain.model.PhotoItem

internal class TogglePhotoAction(
    private val photo: PhotoItem,
    private val selectedPhotoKeys: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        togglePhoto(
            selectedPhotoKeys = selectedPhotoKeys,
            hapticFeedback = hapticFeedback,
            view = view,
            item = photo,
        )
    }

}
