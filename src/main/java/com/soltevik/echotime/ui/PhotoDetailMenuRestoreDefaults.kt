/*
 * No-argument callback that calls restorePhotoDetailMenuDefaults on the view model every time it
 * runs.
 */
package com.soltevik.echotime.ui

internal class PhotoDetailMenuRestoreDefaults(
    private val viewModel: EchoTimeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.restorePhotoDetailMenuDefaults()
}
