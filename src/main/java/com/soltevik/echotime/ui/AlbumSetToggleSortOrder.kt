/*
 * Invoking it toggles the view model's gallery sort order.
 */
package com.soltevik.echotime.ui

internal class AlbumSetToggleSortOrder(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleGallerySortOrder()
    }
}
