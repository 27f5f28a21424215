/*
 * Tests the fullscreen drag and swipe rules of video playback, and the media session callback that
 * turns headset and media keys into player actions. It runs under Robolectric because the callback
 * test builds Intents and KeyEvents and the overlay text comes from the ui package. The drag cases
 * go through one helper whose defaults (a 30 s start in a 60 s clip, in fullscreen) are varied one
 * at a time.
 */
package com.soltevik.echotime.domain.rules

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import com.soltevik.echotime.domain.rules.VideoPlaybackControlRules.FullscreenSeekAction
import com.soltevik.echotime.ui.VideoDetailMediaSessionCallback
import com.soltevik.echotime.ui.fullscreenDragOverlayText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackRulesTest {
    /**
     * Each case overrides one default, so its effect shows on its own.
     */
    private fun preview(dx: Float, dy: Float = 0f, start: Long = 30_000L, fullscreen: Boolean = true, touchExploration: Boolean = false, duration: Long = 60_000L) =
        VideoPlaybackControlRules.fullscreenDragPreview(fullscreen, touchExploration, start, duration, dx, dy, 600f, 600f)

    @Test
    fun aFullscreenDragScrubsFromItsStartWithinTheClip() {
        // 600 px span the whole minute: 100 px are 10 s.
        assertEquals(40_000L, preview(100f)!!.targetPositionMillis)
        // deltaMillis is signed, so 100 px left is ten seconds back.
        assertEquals(-10_000L, preview(-100f)!!.deltaMillis)
        // A drag past either end stops at the clip's length or at zero.
        assertEquals(60_000L, preview(5_000f)!!.targetPositionMillis)
        assertEquals(0L, preview(-5_000f)!!.targetPositionMillis)
        // Ten seconds back from 30 s lands on 20 s of a one-minute clip.
        assertEquals("快退10秒，当前 0分20秒，共 1分00秒", fullscreenDragOverlayText(preview(-100f)!!, 60_000L))
        // No preview outside fullscreen, under touch exploration, without a duration or for a vertical drag.
        assertNull(preview(100f, fullscreen = false))
        assertNull(preview(100f, touchExploration = true))
        assertNull(preview(100f, duration = 0L))
        // dy 200 exceeds dx 100, so the drag counts as vertical.
        assertNull(preview(100f, dy = 200f))
    }

    @Test
    fun aSwipeWithoutPreviewSeeksTenSecondsOnlyWhenLongAndHorizontalInFullscreen() {
        // The last argument is 80: a 120 move passes it and a 60 move does not.
        val swipe = { dx: Float, dy: Float, fullscreen: Boolean ->
            VideoPlaybackControlRules.fullscreenSwipeSeekAction(fullscreen, true, dx, dy, 80f)
        }
        assertEquals(FullscreenSeekAction.Forward, swipe(120f, 10f, true))
        assertEquals(FullscreenSeekAction.Rewind, swipe(-120f, 10f, true))
        assertNull(swipe(60f, 0f, true))
        // A vertical move larger than the horizontal one cancels the seek.
        assertNull(swipe(120f, 200f, true))
        assertNull(swipe(120f, 0f, false))
    }

    @Test
    fun mediaButtonsActOnReleaseAndOtherKeysFallThrough() {
        val calls = mutableListOf<String>()
        // The actions record their names; the arguments run play, pause, stop, seek, toggle.
        val callback = VideoDetailMediaSessionCallback(
            mutableStateOf({ calls += "play" }),
            mutableStateOf({ calls += "pause" }),
            mutableStateOf({ calls += "stop" }),
            mutableStateOf({ position: Long -> calls += "seek $position" }),
            mutableStateOf({ calls += "toggle" }),
        )
        val button = { action: Int, code: Int -> Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code)) }
        // The key-down is consumed but does nothing. Only the release of the headset hook toggles,
        // which is why the recorded list starts with toggle and has no play.
        assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)))
        assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)))
        assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)))
        assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP)))
        callback.onSeekTo(5_000L)
        assertEquals(listOf("toggle", "pause", "stop", "seek 5000"), calls)
        // A volume key, and an intent without a key event, return false.
        assertFalse(callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        assertFalse(callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)))
    }
}
