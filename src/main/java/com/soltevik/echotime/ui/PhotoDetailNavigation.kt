/*
 * Builds a click handler that navigates to the detail route for the tapped photo, using the fixed
 * source kind and id.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.PhotoItem

internal fun photoDetailNavigation(
    navController: NavHostController,
    sourceKind: String,
    sourceId: String,
): (PhotoItem) -> Unit = { photo ->
    navController.navigate(photoRoute("detail", sourceKind, sourceId, photo.photoKey))
}
