/*
 * Exposes the view model's sort-order toggle as a plain no-argument callback.
 */
package com.soltevik.echotime.ui

private fun toggleSortOrderAction(viewModel: EchoTimeViewModel): () -> Unit =
    viewModel::toggleSortOrder
