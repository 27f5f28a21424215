/*
 * Function object that does no reordering itself; each field goes straight to
 * movePhotoSpeechFieldDown on the view model.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.MediaSpeechField

internal class PhotoSpeechFieldMoveDown(
    private val viewModel: EchoTimeViewModel,
) : (MediaSpeechField) -> Unit {
    override fun invoke(field: MediaSpeechField) = viewModel.movePhotoSpeechFieldDown(field)
}
