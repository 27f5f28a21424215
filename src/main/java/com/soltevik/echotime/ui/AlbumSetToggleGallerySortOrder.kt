/*
 * Exposes the view model's gallery sort toggle as a callable object that takes no arguments.
 */
package com.soltevik.echotime.ui

private class AlbumSetToggleGallerySortOrder(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() = viewModel.toggleGallerySortOrder()
}
