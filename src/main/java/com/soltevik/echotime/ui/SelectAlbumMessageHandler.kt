/*
 * Handles a completion message by first popping the navigation back stack and then passing the
 * same message to the view model's postMessage.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

internal class SelectAlbumMessageHandler(
    private val navController: NavHostController,
    private val viewModel: EchoTimeViewModel,
) : Function1<@ParameterName(name = "message") String, Unit> {
    override operator fun invoke(message: String) {
                        navController.popBackStack()
                        viewModel.postMessage(message)
    }
}
