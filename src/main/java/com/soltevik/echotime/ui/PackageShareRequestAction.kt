/*
 * Hands the captured view model, dialog callback, coroutine scope, share callback and collection
 * to requestPackageShare on each call. All inputs are fixed when the instance is built.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import kotlinx.coroutines.CoroutineScope

internal class PackageShareRequestAction(private val collection: VideoCollectionWithCount, private val viewModel: EchoTimeViewModel, private val onShowInfoDialog: (String, () -> Unit) -> Unit, private val scope: CoroutineScope, private val onRequestPackageShare: (ShareRequest) -> Unit) : () -> Unit {
    override fun invoke() {
        requestPackageShare(viewModel, onShowInfoDialog, scope, onRequestPackageShare, collection)
    }
}
