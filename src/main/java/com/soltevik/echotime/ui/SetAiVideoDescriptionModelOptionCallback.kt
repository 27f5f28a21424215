/*
 * Passes a chosen AI video-description model option string straight to the view model.
 */
package com.soltevik.echotime.ui

internal class SetAiVideoDescriptionModelOptionCallback(
    private val receiver: EchoTimeViewModel
) : (String) -> Unit {
    override fun invoke(option: String) {
        receiver.setAiVideoDescriptionModelOption(option)
    }
}
