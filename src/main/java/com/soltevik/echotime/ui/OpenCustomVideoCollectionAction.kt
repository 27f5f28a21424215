/*
 * Navigates to the custom collection screen using the wrapped collection's id, so id 7 gives the
 * route customVideoCollection/7.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

class OpenCustomVideoCollectionAction(private val navController: NavHostController, private val collection: VideoCollectionWithCount) : () -> Unit {
    override fun invoke() {
        navController.navigate("customVideoCollection/${collection.collection.collectionId}")
    }
}
