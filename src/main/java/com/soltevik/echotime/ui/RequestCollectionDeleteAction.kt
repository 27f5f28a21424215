/*
 * Forwards a file deletion request for one collection to requestDeleteCollectionFiles, which gets
 * the view model and the callback receiving the candidate.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount

class RequestCollectionDeleteAction(private val viewModel: EchoTimeViewModel, private val collection: VideoCollectionWithCount, private val onRequestDelete: (VideoDeleteCandidate) -> Unit) : () -> Unit {
    override fun invoke() {
        requestDeleteCollectionFiles(viewModel, collection, onRequestDelete)
    }
}
