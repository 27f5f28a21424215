/*
 * Exposes the view model's update dialog dismissal as a no-argument function value.
 */
package com.soltevik.echotime.ui

internal class DismissUpdateDialogAction(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdateDialog()
    }
}
