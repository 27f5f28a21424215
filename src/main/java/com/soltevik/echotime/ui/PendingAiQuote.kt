/*
 * Holds a pending service quote for a photo or video, alongside its size, duration, model and
 * audio options, plus refresh and quote-change state.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.servicebilling.ServiceQuote

data class PendingAiQuote(
    val photoKey: String? = null,
    val videoKey: String? = null,
    val mediaName: String,
    val capability: String,
    val modelOption: String? = null,
    val includeAudio: Boolean = false,
    val sizeBytes: Long,
    val durationMillis: Long? = null,
    val quote: ServiceQuote,
    val refreshing: Boolean = false,
    val quoteChangedMessage: String? = null,
)
