/*
 * Flips the video collection sort order in the view model per call.
 */
package com.soltevik.echotime.ui

class VideoCollectionSortToggle(private val viewModel: EchoTimeViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleVideoCollectionSortOrder()
    }
}
