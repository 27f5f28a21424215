/*
 * Holds one immutable snapshot of a photo batch screen: visibility and foreground flags,
 * background permission and notice, pause request, selection scope and its keys, run progress
 * flags, sign-in, AI consent, the photo list, JSON options and record, and a message.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.ai.AiSettingsOptions
import com.soltevik.echotime.domain.model.PhotoItem
import org.json.JSONObject

/**
 * Every field has a default, so a bare constructor call gives a hidden, idle, signed-out state
 * whose noteStrategy is "skip".
 */
data class PhotoBatchScreenState(
    val resultPriority: Set<String> = emptySet(),
    val visible: Boolean = false,
    val foreground: Boolean = true,
    val backgroundAllowed: Boolean = false,
    val backgroundNotice: String = "",
    val pauseRequested: Boolean = false,
    val pauseReason: String = "",
    val selectionScope: String? = null,
    val onlyUnnoted: Boolean = false,
    val scopeKeys: List<String> = emptyList(),
    val choosingNext: Boolean = false,
    val busy: Boolean = false,
    val running: Boolean = false,
    val preparing: Boolean = false,
    val signedIn: Boolean = false,
    val hasQueuedSelection: Boolean = false,
    val noteStrategy: String = "skip",
    val options: JSONObject? = null,
    val consent: AiSettingsOptions? = null,
    val photos: List<PhotoItem> = emptyList(),
    val record: JSONObject? = null,
    val message: String = "",
)
