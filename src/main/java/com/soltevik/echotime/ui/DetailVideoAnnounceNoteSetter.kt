/*
 * Callback object that forwards each Boolean it receives to setDetailVideoAnnounceNote on the view
 * model.
 */
package com.soltevik.echotime.ui

internal class DetailVideoAnnounceNoteSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setDetailVideoAnnounceNote(value)
}
