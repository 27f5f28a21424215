/*
 * Wraps the view model's thinking toggle for AI descriptions as a (Boolean) -> Unit callback.
 */
package com.soltevik.echotime.ui

internal class SetAiDescriptionThinkingEnabledCallback(
    private val receiver: EchoTimeViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.setAiDescriptionThinkingEnabled(enabled)
    }
}
