/*
 * Handles a completion message for video collections the same way as for albums: it pops the back
 * stack first, then posts the same message through the view model.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

internal class SelectVideoCollectionMessageHandler(
    private val navController: NavHostController,
    private val viewModel: EchoTimeViewModel,
) : Function1<@ParameterName(name = "message") String, Unit> {
    override operator fun invoke(message: String) {
                        navController.popBackStack()
                        viewModel.postMessage(message)
    }
}
