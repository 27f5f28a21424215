/*
 * Builds a no-argument callback that toggles the view model's video collection sort order each
 * time it runs.
 */
package com.soltevik.echotime.ui

fun toggleVideoCollectionSortOrderAction(
    viewModel: EchoTimeViewModel
): () -> Unit =
    {
        viewModel.toggleVideoCollectionSortOrder()
    }
