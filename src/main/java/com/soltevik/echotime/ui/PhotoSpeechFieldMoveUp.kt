/*
 * Function object that does no reordering itself; each field goes straight to
 * movePhotoSpeechFieldUp on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechField

internal class PhotoSpeechFieldMoveUp(
    private val viewModel: EchoTimeViewModel,
) : (MediaSpeechField) -> Unit {
    override fun invoke(field: MediaSpeechField) = viewModel.movePhotoSpeechFieldUp(field)
}
