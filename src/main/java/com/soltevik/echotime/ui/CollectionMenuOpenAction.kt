/*
 * Marks one collection as the target of the collection menu by writing it into the shared menu
 * state on each call.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

class CollectionMenuOpenAction(private val collection: VideoCollectionWithCount, private val collectionMenu: MutableState<VideoCollectionWithCount?>) : () -> Unit {
    override fun invoke() {
        collectionMenu.value = collection
    }
}
