/*
 * User toggles read by ForegroundNewMediaRules: notify on by default, scroll-to-top off.
 */
package com.soltevik.echotime.domain.rules

data class ForegroundNewMediaSettings(
    val notifyNewPhotos: Boolean = true,
    val notifyNewVideos: Boolean = true,
    val scrollNewPhotosToTop: Boolean = false,
    val scrollNewVideosToTop: Boolean = false
)
