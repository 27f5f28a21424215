/*
 * No-argument function object that cancels the view model's active billing order.
 */
package com.soltevik.echotime.ui

internal class BillingWalletPanelCancelAction(
    private val viewModel: EchoTimeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelActiveBillingOrder()
    }
}
