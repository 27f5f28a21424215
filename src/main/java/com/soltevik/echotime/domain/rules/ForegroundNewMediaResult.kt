/*
 * Plain result of a foreground refresh check: counts, scroll flags and an optional notice.
 */
package com.soltevik.echotime.domain.rules

data class ForegroundNewMediaResult(
    val newPhotoCount: Int,
    val newVideoCount: Int,
    val scrollPhotosToTop: Boolean,
    val scrollVideosToTop: Boolean,
    val message: String?
)
