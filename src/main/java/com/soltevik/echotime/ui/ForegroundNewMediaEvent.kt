/*
 * Carries counts of new photos and new videos, their settings, and a scroll-to-top flag for each
 * list.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.rules.ForegroundNewMediaSettings

data class ForegroundNewMediaEvent(
    val id: Long,
    val newPhotoCount: Int,
    val newVideoCount: Int,
    val settings: ForegroundNewMediaSettings,
    val scrollPhotosToTop: Boolean,
    val scrollVideosToTop: Boolean,
)
