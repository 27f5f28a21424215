/*
 * Delegates cleanup of prefixed AI video files in the app cache directory to
 * AbandonedMediaFiles.cleanupOnce.
 */
package com.soltevik.echotime.ui

import android.content.Context
import com.soltevik.echotime.data.media.AbandonedMediaFiles

fun cleanupAiVideoCache(context: Context) {
    AbandonedMediaFiles.cleanupOnce(context.cacheDir, "echotime-ai-video-")
}
