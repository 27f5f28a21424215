/*
 * Opens the detail route built from the source id and the video key.
 */
package com.soltevik.echotime.ui

import androidx.navigation.NavHostController

import com.soltevik.echotime.domain.model.VideoItem

/** Navigation callback for one video row. */
internal class VideoItemNavigateAction(
    private val navController: NavHostController,
    private val sourceId: String,
) : (VideoItem) -> Unit {
    override fun invoke(video: VideoItem) {
        navController.navigate(videoRoute(sourceId, video.videoKey))
    }
}
