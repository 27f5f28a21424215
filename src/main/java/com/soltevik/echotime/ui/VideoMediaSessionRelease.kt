/*
 * Ends a media session when its disposable effect leaves composition: the session is deactivated
 * and its callback cleared before release.
 */
package com.soltevik.echotime.ui

import android.media.session.MediaSession
import androidx.compose.runtime.DisposableEffectResult

internal class VideoMediaSessionRelease(
    private val videoMediaSession: MediaSession
) : DisposableEffectResult {
    override fun dispose() {
        videoMediaSession.setActive(false)
        videoMediaSession.setCallback(null)
        videoMediaSession.release()
    }
}
