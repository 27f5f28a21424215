/*
 * Compares the photo and video lists from before and after a foreground refresh, counts the items
 * that arrived, and turns the counts plus user settings into a ForegroundNewMediaResult. evaluate
 * computes both counts first and derives each scroll flag from its count and its setting. It then
 * passes counts and flags into message, so the notice only mentions scrolling that will happen. An
 * empty previous list yields zero for that type, so an initial load is treated as a baseline, not
 * as new media.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem

object ForegroundNewMediaRules {
    fun evaluate(
        previousPhotos: List<PhotoItem>,
        currentPhotos: List<PhotoItem>,
        previousVideos: List<VideoItem>,
        currentVideos: List<VideoItem>,
        refreshStartedAt: Long,
        settings: ForegroundNewMediaSettings
    ): ForegroundNewMediaResult {
        val newPhotoCount = newPhotoCount(
            previousPhotos = previousPhotos,
            currentPhotos = currentPhotos,
            refreshStartedAt = refreshStartedAt
        )
        val newVideoCount = newVideoCount(
            previousVideos = previousVideos,
            currentVideos = currentVideos
        )
        val scrollPhotosToTop = newPhotoCount > 0 && settings.scrollNewPhotosToTop
        val scrollVideosToTop = newVideoCount > 0 && settings.scrollNewVideosToTop
        return ForegroundNewMediaResult(
            newPhotoCount = newPhotoCount,
            newVideoCount = newVideoCount,
            scrollPhotosToTop = scrollPhotosToTop,
            scrollVideosToTop = scrollVideosToTop,
            message = message(
                newPhotoCount = newPhotoCount,
                newVideoCount = newVideoCount,
                settings = settings,
                scrollPhotosToTop = scrollPhotosToTop,
                scrollVideosToTop = scrollVideosToTop
            )
        )
    }

    private fun newPhotoCount(
        previousPhotos: List<PhotoItem>,
        currentPhotos: List<PhotoItem>,
        refreshStartedAt: Long
    ): Int {
        // With no earlier snapshot there is nothing to compare against, so nothing counts as new.
        if (previousPhotos.isEmpty()) return 0
        val previousKeys = previousPhotos.map { it.photoKey }.toSet()
        // A photo counts only if its key is unseen and it was first seen at or after the refresh
        // start; a null firstSeenAt becomes Long.MIN_VALUE and never counts. For example, with
        // refreshStartedAt 1000, a new key with firstSeenAt 999 is skipped.
        return currentPhotos.count { photo ->
            photo.photoKey !in previousKeys && (photo.firstSeenAt ?: Long.MIN_VALUE) >= refreshStartedAt
        }
    }

    private fun newVideoCount(
        previousVideos: List<VideoItem>,
        currentVideos: List<VideoItem>
    ): Int {
        if (previousVideos.isEmpty()) return 0
        val previousKeys = previousVideos.map { it.videoKey }.toSet()
        // Stable identities let a video whose key changed but whose identity matches an earlier
        // one be treated as already known.
        val previousIdentities = previousVideos.mapNotNull(VideoNoteRules::stableIdentity).toSet()
        // The check `!= true` means a video with no stable identity counts as new whenever its key
        // is new.
        return currentVideos.count { video ->
            video.videoKey !in previousKeys &&
                VideoNoteRules.stableIdentity(video)?.let { it in previousIdentities } != true
        }
    }

    /**
     * Count phrases are added before scroll phrases, and a scroll phrase appears only when that
     * type is also being notified. With 2 new photos, photo notify and scroll on, and no videos,
     * the result is "新增2张图片，已回到照片列表顶部".
     */
    fun message(
        newPhotoCount: Int,
        newVideoCount: Int,
        settings: ForegroundNewMediaSettings,
        scrollPhotosToTop: Boolean,
        scrollVideosToTop: Boolean
    ): String? {
        val parts = mutableListOf<String>()
        val notifyPhotos = settings.notifyNewPhotos && newPhotoCount > 0
        val notifyVideos = settings.notifyNewVideos && newVideoCount > 0
        if (notifyPhotos) {
            parts.add("新增${newPhotoCount}张图片")
        }
        if (notifyVideos) {
            parts.add("新增${newVideoCount}个视频")
        }
        if (notifyPhotos && scrollPhotosToTop) {
            parts.add("已回到照片列表顶部")
        }
        if (notifyVideos && scrollVideosToTop) {
            parts.add("已回到视频列表顶部")
        }
        // Returns null rather than an empty string when nothing is to be shown.
        return parts.takeIf(List<String>::isNotEmpty)?.joinToString("，")
    }
}
