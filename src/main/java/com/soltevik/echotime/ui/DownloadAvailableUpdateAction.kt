/*
 * Exposes the view model's available update download as a no-argument function value.
 */
package com.soltevik.echotime.ui

internal class DownloadAvailableUpdateAction(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAvailableUpdate()
    }
}
