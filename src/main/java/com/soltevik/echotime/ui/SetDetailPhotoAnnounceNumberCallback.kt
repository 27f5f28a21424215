/*
 * Forwards the on/off choice for announcing detail photo numbers to the view model.
 */
package com.soltevik.echotime.ui

internal class SetDetailPhotoAnnounceNumberCallback(
    private val receiver: EchoTimeViewModel
) : (Boolean) -> Unit {
    override fun invoke(announce: Boolean) {
        receiver.setDetailPhotoAnnounceNumber(announce)
    }
}
