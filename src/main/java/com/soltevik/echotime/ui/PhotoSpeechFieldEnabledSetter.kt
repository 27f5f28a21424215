/*
 * Two-argument callback that hands a speech field and its enabled flag, unchanged, to
 * setPhotoSpeechFieldEnabled on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechField

internal class PhotoSpeechFieldEnabledSetter(
    private val viewModel: EchoTimeViewModel,
) : (MediaSpeechField, Boolean) -> Unit {
    override fun invoke(field: MediaSpeechField, enabled: Boolean) {
        viewModel.setPhotoSpeechFieldEnabled(field, enabled)
    }
}
