/*
 * Callback object that passes the Boolean it is invoked with to setScrollNewVideosToTop on the
 * view model.
 */
package com.soltevik.echotime.ui

internal class ScrollNewVideosToTopSetter(private val viewModel: EchoTimeViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = viewModel.setScrollNewVideosToTop(value)
}
