/*
 * No-argument callback that calls restoreVideoDetailMenuDefaults on the view model every time it
 * runs.
 */
package com.soltevik.echotime.ui

internal class VideoDetailMenuRestoreDefaults(
    private val viewModel: EchoTimeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.restoreVideoDetailMenuDefaults()
}
