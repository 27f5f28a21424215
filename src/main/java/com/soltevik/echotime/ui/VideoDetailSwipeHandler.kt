/*
 * Handles horizontal swipes on the video detail screen by summing drag steps into the shared
 * offset, which restarts at zero for each new drag. Only the total at release decides the outcome,
 * so a drag that wanders back toward its start counts by where it ends.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.soltevik.echotime.domain.model.VideoItem

internal class VideoDetailSwipeHandler(
    private val dragOffset: MutableState<Float>,
    private val videoKeys: List<String>,
    private val video: VideoItem,
    private val viewModel: EchoTimeViewModel,
    private val currentVideoKey: MutableState<String>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A total below -80 calls showNextVideo and a total above 80 calls showPreviousVideo.
        // Exactly ±80, or anything in between, leaves the current video in place.
        detectHorizontalDragGestures(
            onDragStart = { dragOffset.value = 0f },
            onDragEnd = {
                when {
                    dragOffset.value < -80f -> showNextVideo(videoKeys, video, viewModel, currentVideoKey)
                    dragOffset.value > 80f -> showPreviousVideo(videoKeys, video, viewModel, currentVideoKey)
                }
            },
            onHorizontalDrag = { _, dragAmount ->
                dragOffset.value = dragOffset.value + dragAmount
            }
        )
    }
}
