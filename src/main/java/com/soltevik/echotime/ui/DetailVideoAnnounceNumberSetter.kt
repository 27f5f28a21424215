/*
 * Callback object that forwards each Boolean it receives to setDetailVideoAnnounceNumber on the
 * view model.
 */
package com.soltevik.echotime.ui

internal class DetailVideoAnnounceNumberSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setDetailVideoAnnounceNumber(value)
}
