/*
 * Routes media-session transport commands and hardware media buttons to playback lambdas held in
 * Compose State. Each call reads the current lambda, so the callback can stay registered while the
 * screen swaps in newer commands.
 */
package com.soltevik.echotime.ui

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent
import androidx.compose.runtime.State

internal class VideoDetailMediaSessionCallback(
    private val playCommand: State<() -> Unit>,
    private val pauseCommand: State<() -> Unit>,
    private val stopCommand: State<() -> Unit>,
    private val seekCommand: State<(Long) -> Unit>,
    private val toggleCommand: State<() -> Unit>
) : MediaSession.Callback() {
    override fun onPlay() = playCommand.value()
    override fun onPause() = pauseCommand.value()
    override fun onStop() = stopCommand.value()
    override fun onSeekTo(pos: Long) = seekCommand.value(pos)

    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        // When no key event can be pulled from the intent, the framework's default handling takes
        // over.
        val keyEvent = mediaButtonKeyEvent(mediaButtonIntent)
            ?: return super.onMediaButtonEvent(mediaButtonIntent)
        return when (keyEvent.keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Both key down and key up return true, so the default handler never acts on these
                // keys. Only the release runs the command, which gives one toggle per press.
                if (keyEvent.action == KeyEvent.ACTION_UP) toggleCommand.value()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) playCommand.value()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) pauseCommand.value()
                true
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) stopCommand.value()
                true
            }
            else -> super.onMediaButtonEvent(mediaButtonIntent)
        }
    }
}
