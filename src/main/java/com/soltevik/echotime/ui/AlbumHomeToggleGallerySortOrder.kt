/*
 * Wraps the view model's gallery sort toggle as a callback with no arguments.
 */
package com.soltevik.echotime.ui

private class AlbumHomeToggleGallerySortOrder(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() = viewModel.toggleGallerySortOrder()
}
