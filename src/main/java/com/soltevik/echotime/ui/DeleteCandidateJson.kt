/*
 * Converts pending photo and video delete candidates and system delete sessions to and from
 * org.json objects, so they can be stored and rebuilt later. The encoders keep only each item's
 * key, uri, name and size, plus the optional album or collection id. The decoders read those
 * fields back and fill the rest with placeholders. Session encoding stores an sdk number that
 * decodeSessions uses to pick which half of the returned pair to rebuild. Decoders throw
 * JSONException when a required key or array is missing.
 */
package com.soltevik.echotime.ui

import android.net.Uri

import com.soltevik.echotime.data.media.Android10DeleteSession
import com.soltevik.echotime.data.media.Android11DeleteSession
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.MediaDeleteQueue

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null albumIdToRemove makes JSONObject.put drop the "album" key, and decodePhotoCandidate turns
 * that absence back into null through has().
 */
internal fun photoCandidateJson(candidate: DeleteCandidate): JSONObject =
    JSONObject()
        .put("photos", photoItemsJson(candidate.photos))
        .put("album", candidate.albumIdToRemove)

internal fun videoCandidateJson(candidate: VideoDeleteCandidate): JSONObject =
    JSONObject()
        .put("videos", videoItemsJson(candidate.videos))
        .put("collection", candidate.collectionIdToRemove)

/**
 * Title, message and confirmText are not stored, so every decoded candidate gets these fixed texts
 * whatever it held when encoded.
 */
internal fun decodePhotoCandidate(value: JSONObject): DeleteCandidate =
    DeleteCandidate(
        photos = decodePhotos(value.getJSONArray("photos")),
        albumIdToRemove = if (value.has("album")) value.getLong("album") else null,
        title = "删除图片",
        message = "",
        confirmText = "继续删除",
    )

internal fun decodeVideoCandidate(value: JSONObject): VideoDeleteCandidate =
    VideoDeleteCandidate(
        videos = decodeVideos(value.getJSONArray("videos")),
        collectionIdToRemove = if (value.has("collection")) value.getLong("collection") else null,
        title = "删除视频",
        message = "",
        confirmText = "继续删除",
    )

/**
 * Each item becomes one object with the keys key, uri, name and size, the same keys that
 * decodePhotos reads.
 */
internal fun photoItemsJson(items: List<PhotoItem>) = JSONArray().apply {
    items.forEach { item ->
        put(JSONObject()
            .put("key", item.photoKey)
            .put("uri", item.contentUri)
            .put("name", item.displayName)
            .put("size", item.size))
    }
}

internal fun videoItemsJson(items: List<VideoItem>) = JSONArray().apply {
    items.forEach { item ->
        put(JSONObject()
            .put("key", item.videoKey)
            .put("uri", item.contentUri)
            .put("name", item.displayName)
            .put("size", item.size))
    }
}

// Only the persisted fields are restored; everything else is a placeholder or left at its default.
internal fun decodePhotos(items: JSONArray): List<PhotoItem> =
    (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        // Key and uri are required and throw if absent; name and size use opt getters and do not
        // throw when missing.
        PhotoItem(
            photoKey = item.getString("key"),
            volumeName = "",
            mediaStoreId = 0L,
            contentUri = item.getString("uri"),
            displayName = item.optString("name"),
            dateTaken = null,
            dateModified = null,
            dateAdded = null,
            size = item.optLong("size"),
            mimeType = "image/*",
            bucketId = "",
            bucketName = "",
        )
    }

internal fun decodeVideos(items: JSONArray): List<VideoItem> =
    (0 until items.length()).map { index ->
        val item = items.getJSONObject(index)
        VideoItem(
            videoKey = item.getString("key"),
            volumeName = "",
            mediaStoreId = 0L,
            contentUri = item.getString("uri"),
            displayName = item.optString("name"),
            dateTaken = null,
            dateAdded = null,
            dateModified = null,
            size = item.optLong("size"),
            mimeType = "video/*",
            durationMillis = null,
            bucketId = "",
            bucketName = "",
        )
    }

internal fun sessionJson(
    android10: Android10DeleteSession?,
    android11: Android11DeleteSession?,
): JSONObject {
    // If both sessions are given, the Android10 queue is used; if neither is given, error throws
    // IllegalStateException.
    val queue = android10?.queue ?: android11?.queue ?: error("Missing system delete session")
    return JSONObject()
        .put("sdk", if (android10 != null) 29 else 30)
        .put("confirmed", JSONArray(queue.confirmedDeletedOrMissing.map(Uri::toString)))
        .put("remaining", JSONArray(queue.remaining.map(Uri::toString)))
        .put("batch", JSONArray((android11?.pendingBatch.orEmpty()).map(Uri::toString)))
}

internal fun decodeSessions(value: JSONObject):
    Pair<Android10DeleteSession?, Android11DeleteSession?> {
    // Turns a named array of strings into Uris and throws if that array is absent.
    fun uris(name: String) = value.getJSONArray(name).let { array ->
        (0 until array.length()).map { Uri.parse(array.getString(it)) }
    }
    val queue = MediaDeleteQueue(confirmedDeletedOrMissing = uris("confirmed"), remaining = uris("remaining"))
    // Any sdk other than 29 rebuilds an Android11 session, so "batch" is read only then. For
    // example, 30 with an empty batch array gives a session whose pendingBatch is empty.
    return if (value.getInt("sdk") == 29) {
        Android10DeleteSession(queue) to null
    } else {
        null to Android11DeleteSession(queue = queue, pendingBatch = uris("batch"))
    }
}
