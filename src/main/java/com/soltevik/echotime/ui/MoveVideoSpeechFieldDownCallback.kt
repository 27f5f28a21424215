/*
 * Forwards a speech field to the view model's move-down operation, so it can serve as a plain
 * (MediaSpeechField) -> Unit callback.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechField

internal class MoveVideoSpeechFieldDownCallback(
    private val receiver: EchoTimeViewModel
) : (MediaSpeechField) -> Unit {
    override fun invoke(field: MediaSpeechField) {
        receiver.moveVideoSpeechFieldDown(field)
    }
}
