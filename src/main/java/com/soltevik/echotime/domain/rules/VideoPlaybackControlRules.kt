package com.soltevik.echotime.domain.rules

import kotlin.math.abs

/**
 * 视频播放控制规则：返回键行为、播控栏自动隐藏、无障碍描述与播控按钮文案。
 */
object VideoPlaybackControlRules {
    /**
     * Controls auto-hide after 10 000 ms idle; the check uses >=, so exactly 10 000 ms already
     * hides them.
     */
    const val IDLE_HIDE_DELAY_MILLIS = 10_000L
    const val MEDIA_SESSION_TAG = "EchoTimeVideoSession"

    const val EXPANDED_ANNOUNCEMENT = "播控栏已展开"
    const val HIDDEN_ANNOUNCEMENT = "播控栏已隐藏"

    const val PROGRESS_ACTION_TEXT = "播报进度"
    const val REWIND_10_SECONDS_TEXT = "快退10秒"
    const val FORWARD_10_SECONDS_TEXT = "快进10秒"
    const val STOP_BUTTON_TEXT = "停止"
    const val EXPAND_CONTROLS_ACTION_TEXT = "展开播控栏"

    data class PlaybackState(
        val positionMillis: Long,
        val playing: Boolean,
    )

    enum class BackAction {
        HideControls,
        NavigateBack,
    }

    /**
     * Back hides visible controls first; only a press while they are hidden navigates away.
     */
    fun backAction(controlsVisible: Boolean): BackAction =
        if (controlsVisible) BackAction.HideControls else BackAction.NavigateBack

    fun shouldAutoHideControls(elapsedSinceLastInteractionMillis: Long): Boolean =
        elapsedSinceLastInteractionMillis >= IDLE_HIDE_DELAY_MILLIS

    fun stopState(): PlaybackState =
        PlaybackState(positionMillis = 0L, playing = false)

    fun playbackAreaDescription(videoIndex: Int, controlsVisible: Boolean): String =
        "视频${videoIndex + 1}播放区域，双击${if (controlsVisible) "隐藏" else "展开"}播控栏"

    /**
     * This overload assumes the controls are hidden, so the hint says 展开.
     */
    fun playbackAreaDescription(videoIndex: Int): String =
        playbackAreaDescription(
            videoIndex = videoIndex,
            controlsVisible = false,
        )

    /**
     * The first label toggles with isPlaying; only this collapsed list offers progress
     * announcement and expanding.
     */
    fun collapsedPlaybackAreaActionLabels(isPlaying: Boolean): List<String> =
        listOf(
            if (isPlaying) "暂停" else "播放",
            STOP_BUTTON_TEXT,
            REWIND_10_SECONDS_TEXT,
            FORWARD_10_SECONDS_TEXT,
            PROGRESS_ACTION_TEXT,
            EXPAND_CONTROLS_ACTION_TEXT,
        )

    fun expandedControlButtonRows(isPlaying: Boolean): List<List<String>> =
        listOf(
            listOf(
                if (isPlaying) "暂停" else "播放",
                STOP_BUTTON_TEXT,
            ),
            listOf(
                REWIND_10_SECONDS_TEXT,
                FORWARD_10_SECONDS_TEXT,
            ),
        )


    fun progressAnnouncement(positionMillis: Long, durationMillis: Long): String =
        "当前 ${VideoListRules.durationText(positionMillis)}，共 ${VideoListRules.durationText(durationMillis)}"

    fun progressSliderDescription(positionMillis: Long, durationMillis: Long): String =
        "播放进度，${progressAnnouncement(positionMillis, durationMillis)}"

    fun mediaSessionActionLabels(): List<String> =
        listOf(
            "播放",
            "暂停",
            "播放或暂停",
            STOP_BUTTON_TEXT,
            "跳转进度",
        )

    fun mediaSessionStateDescription(isPlaying: Boolean): String =
        if (isPlaying) "播放中" else "已暂停"

    /**
     * Horizontal swipes in the detail view are handled only while controls are hidden.
     */
    fun shouldHandleDetailHorizontalSwipe(controlsVisible: Boolean): Boolean =
        !controlsVisible

    fun shouldActivateMediaSession(videoDetailVisible: Boolean): Boolean =
        videoDetailVisible

    enum class FullscreenSeekAction {
        Forward,
        Rewind,
    }

    /**
     * Where a fullscreen drag would seek to if it ended now; deltaMillis is the distance from the
     * progress at drag start (negative backwards).
     */
    data class FullscreenDragPreview(
        val targetPositionMillis: Long,
        val deltaMillis: Long,
    )

    /**
     * A mostly horizontal drag in fullscreen scrubs: seekDistancePx (or fallbackDistancePx while
     * that is not positive) spans the whole duration, measured from the progress at drag start and
     * kept within 0..duration. Null outside fullscreen, with touch exploration on (its drags are
     * the screen reader's), while the duration is unknown, or for a mostly vertical drag.
     */
    fun fullscreenDragPreview(
        isFullscreen: Boolean,
        touchExplorationEnabled: Boolean,
        startProgressMillis: Long,
        durationMillis: Long,
        totalDx: Float,
        totalDy: Float,
        seekDistancePx: Float,
        fallbackDistancePx: Float,
    ): FullscreenDragPreview? {
        if (!isFullscreen || touchExplorationEnabled || durationMillis <= 0L) return null
        if (abs(totalDx) <= abs(totalDy)) return null
        val distancePx = if (seekDistancePx > 0f) seekDistancePx else fallbackDistancePx
        if (distancePx <= 0f) return null
        val target = (startProgressMillis + (totalDx / distancePx * durationMillis).toLong()).coerceIn(0L, durationMillis)
        return FullscreenDragPreview(targetPositionMillis = target, deltaMillis = target - startProgressMillis)
    }

    /**
     * A drag that gave no preview still seeks ten seconds when it is a horizontal swipe of at least
     * swipeDistancePx in fullscreen: right forwards, left rewinds. This is how a screen reader user
     * seeks there, since touch exploration never gives a preview.
     */
    fun fullscreenSwipeSeekAction(
        isFullscreen: Boolean,
        touchExplorationEnabled: Boolean,
        totalDx: Float,
        totalDy: Float,
        swipeDistancePx: Float,
    ): FullscreenSeekAction? {
        if (!isFullscreen) return null
        if (abs(totalDx) < swipeDistancePx || abs(totalDx) <= abs(totalDy)) return null
        return if (totalDx > 0f) FullscreenSeekAction.Forward else FullscreenSeekAction.Rewind
    }
}
