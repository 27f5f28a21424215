/*
 * Carries a MediaDeleteQueue of URIs, with data-class equality and copying.
 */
package com.soltevik.echotime.data.media

import android.net.Uri
import com.soltevik.echotime.domain.rules.MediaDeleteQueue

data class Android10DeleteSession(
    val queue: MediaDeleteQueue<Uri>
)
