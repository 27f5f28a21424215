/*
 * Exposes the view model's gallery sort-order toggle as a no-argument callback.
 */
package com.soltevik.echotime.ui

internal class AlbumHomeToggleSortOrder(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleGallerySortOrder()
    }
}
