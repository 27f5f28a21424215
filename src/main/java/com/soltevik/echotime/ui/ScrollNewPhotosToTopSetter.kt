/*
 * Callback object that passes the Boolean it is invoked with to setScrollNewPhotosToTop on the
 * view model.
 */
package com.soltevik.echotime.ui

internal class ScrollNewPhotosToTopSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setScrollNewPhotosToTop(value)
}
