/*
 * Two-argument callback that hands a speech field and its enabled flag, unchanged, to
 * setVideoSpeechFieldEnabled on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechField

internal class VideoSpeechFieldEnabledSetter(
    private val viewModel: EchoTimeViewModel,
) : (MediaSpeechField, Boolean) -> Unit {
    override fun invoke(field: MediaSpeechField, enabled: Boolean) {
        viewModel.setVideoSpeechFieldEnabled(field, enabled)
    }
}
