/*
 * Callback object that passes the Boolean it is invoked with to setNotifyNewVideos on the view
 * model.
 */
package com.soltevik.echotime.ui

internal class NotifyNewVideosSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setNotifyNewVideos(value)
}
