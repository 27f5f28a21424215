/*
 * When invoked, pops the current destination and then posts the given message through the view
 * model.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

internal class SelectAlbumNavigateAction(
    private val navController: NavHostController,
    private val viewModel: EchoTimeViewModel
) : (String) -> Unit {
    override fun invoke(message: String) {
        navController.popBackStack()
        viewModel.postMessage(message)
    }
}
