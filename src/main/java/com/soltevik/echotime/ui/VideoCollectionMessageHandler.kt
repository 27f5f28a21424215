/*
 * Handles a finished selection's message by popping one destination from the back stack and then
 * posting the message through the view model, in that order.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

internal class VideoCollectionMessageHandler(
    private val navController: NavHostController,
    private val viewModel: EchoTimeViewModel
) : (String) -> Unit {
    override fun invoke(message: String) {
        navController.popBackStack()
        viewModel.postMessage(message)
    }
}
