/*
 * Pairs a MediaDeleteQueue of URIs with a separately held pending batch of URIs.
 */
package com.soltevik.echotime.data.media

import android.net.Uri
import com.soltevik.echotime.domain.rules.MediaDeleteQueue

data class Android11DeleteSession(
    val queue: MediaDeleteQueue<Uri>,
    val pendingBatch: List<Uri>
)
