/*
 * Turns the controller's pause call into a plain no-argument callback.
 */
package com.soltevik.echotime.ui

private class PauseAction(private val controller: BlackPhotoController) : () -> Unit {
    override fun invoke() = controller.pause()
}
