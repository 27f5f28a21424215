/*
 * Callback object that forwards each Boolean it receives to setDetailPhotoAnnounceNote on the view
 * model.
 */
package com.soltevik.echotime.ui

internal class DetailPhotoAnnounceNoteSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setDetailPhotoAnnounceNote(value)
}
