/*
 * Adapts the view model's disclaimer acceptance into a no-argument function value.
 */
package com.soltevik.echotime.ui

internal class AcceptDisclaimerAction(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptDisclaimer()
    }
}
