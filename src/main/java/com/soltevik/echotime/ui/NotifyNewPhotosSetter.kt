/*
 * Callback object that passes the Boolean it is invoked with to setNotifyNewPhotos on the view
 * model.
 */
package com.soltevik.echotime.ui

internal class NotifyNewPhotosSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setNotifyNewPhotos(value)
}
