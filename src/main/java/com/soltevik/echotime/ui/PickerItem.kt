/*
 * Wraps a photo or a video so a picker reads key, URI, MIME type, note, bucket and times the same
 * way, preferring the photo when both are set.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.domain.rules.VideoListRules

/**
 * When photo is null, video must be set, or every getter except displayTime throws from the !! on
 * video.
 */
data class PickerItem(val photo: PhotoItem? = null, val video: VideoItem? = null) {
    /**
     * The prefix keeps equal photo and video keys apart: key 7 gives "p:7" for a photo and "v:7"
     * for a video.
     */
    val key: String
        get() = if (photo != null) "p:${photo.photoKey}" else "v:${video!!.videoKey}"
    val uri: String
        get() = photo?.contentUri ?: video!!.contentUri
    val mime: String
        get() = photo?.mimeType ?: video!!.mimeType
    val note: String
        get() = photo?.noteText ?: video!!.noteText
    val bucket: String
        get() = photo?.bucketId ?: video!!.bucketId
    val bucketName: String
        get() = photo?.bucketName ?: video!!.bucketName
    val time: Long
        get() = photo?.let(PhotoListRules::sortTime) ?: VideoListRules.sortTime(video!!)
    /**
     * If the photo gives no display time, the video's is tried, and null returns when neither
     * gives one.
     */
    val displayTime: Long?
        get() = photo?.let(PhotoListRules::displayTimeMillis) ?: video?.let(VideoListRules::displayTimeMillis)
}
