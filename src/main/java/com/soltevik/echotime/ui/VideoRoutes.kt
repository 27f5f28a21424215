package com.soltevik.echotime.ui

import android.net.Uri

/** The route pattern of the video detail; every part is Uri-encoded by videoRoute. */
internal const val VIDEO_DETAIL_ROUTE = "video/{mode}/{sourceId}/{videoKey}"

/** Source id of the list of all videos (the 视频 page). */
internal const val VIDEO_SOURCE_ALL = "all"

/**
 * The detail of one video among the videos of its source list. mode "detail" opens the video,
 * "note" opens it with the note editor.
 */
internal fun videoRoute(sourceId: String, videoKey: String, mode: String = "detail"): String =
    "video/${Uri.encode(mode)}/${Uri.encode(sourceId)}/${Uri.encode(videoKey)}"
