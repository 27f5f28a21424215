/*
 * Exposes the view model's update download cancellation as a no-argument function value.
 */
package com.soltevik.echotime.ui

internal class CancelUpdateDownloadAction(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelUpdateDownload()
    }
}
