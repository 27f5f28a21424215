/*
 * Function object that toggles the view model's sort order when invoked.
 */
package com.soltevik.echotime.ui

internal class PhotoListSortToggleAction(
    private val viewModel: EchoTimeViewModel
) : () -> Unit {
    override fun invoke() = viewModel.toggleSortOrder()
}
