/*
 * Loads a preview bitmap for one video as a suspend function object, and the scope argument goes
 * unused. Android Q and later ask the content resolver for a thumbnail within 320 by 320, while
 * older releases take the sync frame closest to time zero.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.soltevik.echotime.domain.model.VideoItem
import kotlinx.coroutines.CoroutineScope

internal class VideoThumbnailLoader(
    private val video: VideoItem,
    private val context: Context,
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        val uri = Uri.parse(video.contentUri)
        // Any failure while decoding the thumbnail yields null
        return runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.contentResolver.loadThumbnail(uri, Size(320, 320), null).asImageBitmap()
                } else {
                    MediaMetadataRetriever().run {
                        try {
                            setDataSource(context, uri)
                            // A missing frame comes back as null here without an exception.
                            getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.asImageBitmap()
                        } finally {
                            // This runs whether or not extraction throws, so the retriever is
                            // released before runCatching turns errors into null.
                            release()
                        }
                    }
                }
            }.getOrNull()
    }
}
