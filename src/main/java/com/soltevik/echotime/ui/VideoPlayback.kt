package com.soltevik.echotime.ui

import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.DetailNavigationRules
import com.soltevik.echotime.domain.rules.VideoPlaybackControlRules
import kotlin.math.abs

/**
 * Plays a paused video or pauses a playing one. A pause by the user is remembered, so switching
 * videos or coming back does not start playback against the user's wish.
 */
internal fun toggleVideoPlayback(
    videoViewRef: MutableState<VideoView?>,
    userPaused: MutableState<Boolean>,
    isVideoPlaying: MutableState<Boolean>,
) {
    val videoView = videoViewRef.value ?: return
    if (videoView.isPlaying) {
        videoView.pause()
        userPaused.value = true
        isVideoPlaying.value = false
    } else {
        videoView.start()
        userPaused.value = false
        isVideoPlaying.value = true
    }
}

/** Seeks to positionMillis, kept within the video's duration when that is known. */
internal fun seekVideoTo(
    videoViewRef: MutableState<VideoView?>,
    playerDurationMillis: MutableLongState,
    progressMillis: MutableLongState,
    positionMillis: Long,
) {
    val videoView = videoViewRef.value ?: return
    val duration = playerDurationMillis.longValue
    val target = if (duration > 0L) positionMillis.coerceIn(0L, duration) else positionMillis.coerceAtLeast(0L)
    videoView.seekTo(target.toInt())
    progressMillis.longValue = target
}

internal fun forwardVideoTenSeconds(
    videoViewRef: MutableState<VideoView?>,
    playerDurationMillis: MutableLongState,
    progressMillis: MutableLongState,
) = seekVideoTo(videoViewRef, playerDurationMillis, progressMillis, progressMillis.longValue + 10_000L)

internal fun rewindVideoTenSeconds(
    videoViewRef: MutableState<VideoView?>,
    progressMillis: MutableLongState,
) {
    val videoView = videoViewRef.value ?: return
    val target = (progressMillis.longValue - 10_000L).coerceAtLeast(0L)
    videoView.seekTo(target.toInt())
    progressMillis.longValue = target
}

/**
 * Shows the text over the fullscreen video; every call gets a new id, so the same text shown twice
 * is still timed afresh.
 */
internal fun showFullscreenSeekFeedback(
    fullscreenSeekFeedbackText: MutableState<String?>,
    fullscreenSeekFeedbackId: MutableIntState,
    text: String,
) {
    fullscreenSeekFeedbackText.value = text
    fullscreenSeekFeedbackId.intValue += 1
}

/** The overlay of a fullscreen drag, e.g. "快进5秒，当前 0分15秒，共 1分00秒". */
internal fun fullscreenDragOverlayText(preview: VideoPlaybackControlRules.FullscreenDragPreview, durationMillis: Long): String {
    val direction = if (preview.deltaMillis < 0L) "快退" else "快进"
    return "$direction${abs(preview.deltaMillis) / 1_000L}秒，" +
        VideoPlaybackControlRules.progressAnnouncement(preview.targetPositionMillis, durationMillis)
}

/** The key event a media button intent carries, or null. */
internal fun mediaButtonKeyEvent(mediaButtonIntent: Intent): KeyEvent? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
    } else {
        @Suppress("DEPRECATION")
        mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
    }

/** Moves the detail to the video after this one; at the end of the list it says so. */
internal fun showNextVideo(
    videoKeys: List<String>,
    video: VideoItem,
    viewModel: EchoTimeViewModel,
    currentVideoKey: MutableState<String>,
) {
    val next = DetailNavigationRules.nextKey(videoKeys, video.videoKey)
    if (next != null) currentVideoKey.value = next else viewModel.postMessage("已经是最后一个视频")
}

/** Moves the detail to the video before this one; at the start of the list it says so. */
internal fun showPreviousVideo(
    videoKeys: List<String>,
    video: VideoItem,
    viewModel: EchoTimeViewModel,
    currentVideoKey: MutableState<String>,
) {
    val previous = DetailNavigationRules.previousKey(videoKeys, video.videoKey)
    if (previous != null) currentVideoKey.value = previous else viewModel.postMessage("已经是第一个视频")
}
