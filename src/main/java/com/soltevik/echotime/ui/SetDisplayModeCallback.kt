/*
 * Turns a picked DisplayMode into a view model call, usable wherever a (DisplayMode) -> Unit is
 * expected.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.DisplayMode

internal class SetDisplayModeCallback(
    private val receiver: EchoTimeViewModel
) : (DisplayMode) -> Unit {
    override fun invoke(mode: DisplayMode) {
        receiver.setDisplayMode(mode)
    }
}
