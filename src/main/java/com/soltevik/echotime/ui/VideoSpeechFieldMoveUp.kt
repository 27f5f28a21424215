/*
 * Function object that does no reordering itself; each field goes straight to
 * moveVideoSpeechFieldUp on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechField

internal class VideoSpeechFieldMoveUp(
    private val viewModel: EchoTimeViewModel,
) : (MediaSpeechField) -> Unit {
    override fun invoke(field: MediaSpeechField) = viewModel.moveVideoSpeechFieldUp(field)
}
