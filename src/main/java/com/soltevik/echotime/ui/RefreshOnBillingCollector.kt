/*
 * On every billing signal, calls refresh and then refreshBilling with false.
 */
package com.soltevik.echotime.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshOnBillingCollector(private val viewModel: EchoTimeViewModel) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refresh()
        viewModel.refreshBilling(false)
    }
}
