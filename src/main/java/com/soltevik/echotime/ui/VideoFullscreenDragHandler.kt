/*
 * Turns drags on the video surface into seeks. On each move, the offsets summed since drag start
 * and the progress captured then go to VideoPlaybackControlRules.fullscreenDragPreview, and the
 * result is published to shared preview state. On release, a non-null preview seeks to its target
 * and shows feedback text. Otherwise the swipe rules may pick a ten-second forward or rewind, or
 * do nothing. The offsets return to zero on start, cancel and end, so each gesture is measured
 * from its own origin.
 */
package com.soltevik.echotime.ui

import android.widget.VideoView
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.soltevik.echotime.domain.rules.VideoPlaybackControlRules

/**
 * Inputs are held as State objects and read through .value inside the callbacks, so each event
 * sees current fullscreen, accessibility and duration values without the handler being rebuilt.
 */
class VideoFullscreenDragHandler(
    private val currentProgressMillis: State<Long>,
    private val fullscreenDragPreview: MutableState<VideoPlaybackControlRules.FullscreenDragPreview?>,
    private val fullscreenSeekFeedbackText: MutableState<String?>,
    private val currentPlayerDurationMillis: State<Long>,
    private val currentVideoFullscreen: State<Boolean>,
    private val currentTouchExplorationEnabled: State<Boolean>,
    private val fullscreenSwipeDistancePx: Float,
    private val videoViewRef: MutableState<VideoView?>,
    private val playerDurationMillis: MutableLongState,
    private val progressMillis: MutableLongState,
    private val fullscreenSeekFeedbackId: MutableIntState,
    private val fullscreenDragDistancePx: Float
) {
    /**
     * Used as a pointer-input block; detectDragGestures keeps handling successive drags until the
     * scope's coroutine is cancelled.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        // Progress at drag start and the offsets accumulated since then
        var dragStartProgressMillis = 0L
        // Total horizontal and vertical movement in pixels, shared by all four callbacks of one
        // gesture.
        var dragX = 0f
        var dragY = 0f
        // Preview and feedback state are cleared at drag start so nothing from an earlier gesture
        // stays visible.
        scope.detectDragGestures(
            onDragStart = { _ ->
                dragStartProgressMillis = currentProgressMillis.value
                dragX = 0f
                dragY = 0f
                fullscreenDragPreview.value = null
                fullscreenSeekFeedbackText.value = null
            },
            onDrag = { change, dragAmount ->
                dragX += dragAmount.x
                dragY += dragAmount.y
                val preview = VideoPlaybackControlRules.fullscreenDragPreview(
                    isFullscreen = currentVideoFullscreen.value,
                    touchExplorationEnabled = currentTouchExplorationEnabled.value,
                    startProgressMillis = dragStartProgressMillis,
                    durationMillis = currentPlayerDurationMillis.value,
                    totalDx = dragX,
                    totalDy = dragY,
                    seekDistancePx = fullscreenDragDistancePx,
                    fallbackDistancePx = fullscreenDragDistancePx
                )
                fullscreenDragPreview.value = preview
                if (preview != null) {
                    // A live preview hides any leftover seek feedback text. Consuming the change
                    // keeps other pointer handlers from also acting on this drag.
                    fullscreenSeekFeedbackText.value = null
                    change.consume()
                }
            },
            onDragCancel = {
                fullscreenDragPreview.value = null
                dragX = 0f
                dragY = 0f
            },
            onDragEnd = {
                val preview = fullscreenDragPreview.value
                if (preview != null) {
                    // The feedback text is built from the last preview and the current duration
                    // before the seek runs and the preview is cleared.
                    val feedback = fullscreenDragOverlayText(preview, currentPlayerDurationMillis.value)
                    seekVideoTo(
                        videoViewRef = videoViewRef,
                        playerDurationMillis = playerDurationMillis,
                        progressMillis = progressMillis,
                        positionMillis = preview.targetPositionMillis
                    )
                    // The seek target is taken from the preview, so the preview can be cleared now
                    // to remove the drag overlay.
                    fullscreenDragPreview.value = null
                    showFullscreenSeekFeedback(
                        fullscreenSeekFeedbackText,
                        fullscreenSeekFeedbackId,
                        feedback
                    )
                } else {
                    // With no preview at release, the coarser swipe rule judges the whole offset
                    // against fullscreenSwipeDistancePx. It returns a direction or null.
                    when (
                        VideoPlaybackControlRules.fullscreenSwipeSeekAction(
                            isFullscreen = currentVideoFullscreen.value,
                            touchExplorationEnabled = currentTouchExplorationEnabled.value,
                            totalDx = dragX,
                            totalDy = dragY,
                            swipeDistancePx = fullscreenSwipeDistancePx
                        )
                    ) {
                        VideoPlaybackControlRules.FullscreenSeekAction.Forward -> {
                            forwardVideoTenSeconds(videoViewRef, playerDurationMillis, progressMillis)
                            showFullscreenSeekFeedback(fullscreenSeekFeedbackText, fullscreenSeekFeedbackId, "快进10秒")
                        }
                        VideoPlaybackControlRules.FullscreenSeekAction.Rewind -> {
                            rewindVideoTenSeconds(videoViewRef, progressMillis)
                            showFullscreenSeekFeedback(fullscreenSeekFeedbackText, fullscreenSeekFeedbackId, "快退10秒")
                        }
                        // Neither a preview nor a qualifying swipe: the drag leaves playback
                        // untouched.
                        null -> Unit
                    }
                }
                dragX = 0f
                dragY = 0f
            }
        )
    }
}
