/*
 * Holds a photo delete that awaits a system step, carrying whichever platform delete session
 * applies plus an optional result code and completion message.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.media.Android10DeleteSession
import com.soltevik.echotime.data.media.Android11DeleteSession

data class PendingPhotoSystemDelete(
    val candidate: DeleteCandidate,
    val android10Session: Android10DeleteSession?,
    val android11Session: Android11DeleteSession? = null,
    val resultCode: Int? = null,
    val completionMessage: String? = null,
)
