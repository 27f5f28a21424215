package com.soltevik.echotime.ui

import android.net.Uri

/** The route pattern of the photo detail; every part is Uri-encoded by photoRoute. */
internal const val PHOTO_DETAIL_ROUTE = "photo/{mode}/{sourceKind}/{sourceId}/{photoKey}"

/** Source kind of the list of all photos (the 照片 page). */
internal const val PHOTO_SOURCE_ALL = "all"

/** Source kind of a custom album's list; its source id is the album id. */
internal const val PHOTO_SOURCE_CUSTOM = "custom"

/** Source kind of a system folder's list; its source id is the bucket id. */
internal const val PHOTO_SOURCE_FOLDER = "folder"

/**
 * The detail of one photo among the photos of its source list. mode "detail" opens the photo,
 * "note" opens it with the note editor.
 */
internal fun photoRoute(mode: String, sourceKind: String, sourceId: String, photoKey: String): String =
    "photo/${Uri.encode(mode)}/${Uri.encode(sourceKind)}/${Uri.encode(sourceId)}/${Uri.encode(photoKey)}"
