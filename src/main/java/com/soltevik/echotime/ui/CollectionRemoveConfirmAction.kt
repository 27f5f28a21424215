/*
 * Stores the given collection in the shared removal confirmation state on each call, so readers of
 * that state see it as pending.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

class CollectionRemoveConfirmAction(private val collection: VideoCollectionWithCount, private val removeCollectionConfirm: MutableState<VideoCollectionWithCount?>) : () -> Unit {
    override fun invoke() {
        removeCollectionConfirm.value = collection
    }
}
