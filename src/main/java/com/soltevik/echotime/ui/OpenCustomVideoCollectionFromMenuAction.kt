/*
 * Builds the route customVideoCollection/ followed by the wrapped collection's id and navigates
 * there, the same route the direct open action uses.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.VideoCollectionWithCount

class OpenCustomVideoCollectionFromMenuAction(private val navController: NavHostController, private val collection: VideoCollectionWithCount) : () -> Unit {
    override fun invoke() {
        navController.navigate("customVideoCollection/${collection.collection.collectionId}")
    }
}
