/*
 * Builds five SavedMediaAction stores that persist pending photo, video and archive actions as
 * JSON under one shared folder in the app's files directory. Each store gets an encode lambda that
 * turns its action into a JSONObject and a decode lambda that rebuilds the action from it. The
 * candidate, session and item helpers are shared between the stores, so records of different kinds
 * use the same field layout.
 */
package com.soltevik.echotime.ui

import android.content.Context
import java.io.File
import org.json.JSONObject

internal class DeleteStatePersistence(context: Context) {
    /**
     * mkdirs runs once, at construction, so the folder exists before any store writes to it; all
     * five stores are handed this same directory.
     */
    private val directory = File(context.filesDir, "pending-media-actions").apply { mkdirs() }

    /**
     * org.json's put with a null value drops the key, so a null resultCode leaves no key, has
     * returns false and decode gives null again. A missing completionMessage reads back as ""
     * through optString, and takeIf turns it into null, so an empty message also comes back as
     * null.
     */
    val photo = SavedMediaAction<PendingPhotoSystemDelete>(
        directory = directory,
        encode = { pending ->
            photoCandidateJson(pending.candidate)
                .put("session", sessionJson(pending.android10Session, pending.android11Session))
                .put("resultCode", pending.resultCode)
                .put("completionMessage", pending.completionMessage)
        },
        decode = { json ->
            val session = decodeSessions(json.getJSONObject("session"))
            PendingPhotoSystemDelete(
                candidate = decodePhotoCandidate(json),
                android10Session = session.first,
                android11Session = session.second,
                resultCode = if (json.has("resultCode")) json.getInt("resultCode") else null,
                completionMessage = json.optString("completionMessage").takeIf { it.length > 0 }
            )
        }
    )

    /**
     * Same layout and null handling as photo, using the video candidate helpers.
     */
    val video = SavedMediaAction<PendingVideoSystemDelete>(
        directory = directory,
        encode = { pending ->
            videoCandidateJson(pending.candidate)
                .put("session", sessionJson(pending.android10Session, pending.android11Session))
                .put("resultCode", pending.resultCode)
                .put("completionMessage", pending.completionMessage)
        },
        decode = { json ->
            val session = decodeSessions(json.getJSONObject("session"))
            PendingVideoSystemDelete(
                candidate = decodeVideoCandidate(json),
                android10Session = session.first,
                android11Session = session.second,
                resultCode = if (json.has("resultCode")) json.getInt("resultCode") else null,
                completionMessage = json.optString("completionMessage").takeIf { it.length > 0 }
            )
        }
    )

    /**
     * The legacy stores save bare candidates with the same helpers, so their JSON matches the
     * candidate fields of the nested records above.
     */
    val legacyPhoto = SavedMediaAction<DeleteCandidate>(
        directory = directory,
        encode = ::photoCandidateJson,
        decode = ::decodePhotoCandidate
    )

    val legacyVideo = SavedMediaAction<VideoDeleteCandidate>(
        directory = directory,
        encode = ::videoCandidateJson,
        decode = ::decodeVideoCandidate
    )

    val legacyArchive = SavedMediaAction<PendingArchivePermissionAction>(
        directory = directory,
        encode = { action ->
            JSONObject().put("manager", action.openManager).apply {
                // Photos and videos are written together, and only when shareRequest is non-null;
                // a missing "manager" key decodes as false through optBoolean.
                action.shareRequest?.let {
                    put("photos", photoItemsJson(it.photos))
                    put("videos", videoItemsJson(it.videos))
                }
            }
        },
        decode = { json ->
            PendingArchivePermissionAction(
                shareRequest = if (json.has("photos")) {
                    // The "photos" key alone picks this branch, and "videos" is then read with
                    // getJSONArray, which throws if that key is absent; the encoder always writes
                    // both keys together.
                    ShareRequest(
                        photos = decodePhotos(json.getJSONArray("photos")),
                        videos = decodeVideos(json.getJSONArray("videos"))
                    )
                } else {
                    null
                },
                openManager = json.optBoolean("manager")
            )
        }
    )
}
