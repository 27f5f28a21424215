/*
 * Renders one row of a photo batch result list: a one-line title with the photo number and a
 * status phrase, then a fixed three-line block of draft and error text. photoBatchItemStatus turns
 * the state string and running flag into that phrase, and batchResultLabel folds all inputs into
 * one spoken label. Accessibility semantics are replaced either on the row itself or, in reader
 * mode, by a BatchAccessibilityTarget laid over the whole Box.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem

@Composable
fun PhotoBatchResultRow(
    number: Int,
    state: String,
    running: Boolean,
    draft: String,
    error: String,
    photo: PhotoItem? = null,
    speech: MediaSpeechSettings = MediaSpeechSettings.default(),
    originalNote: String = "",
    onOpen: (() -> Unit)? = null,
    restoreFocus: Boolean = false,
    reader: Boolean = false,
    noteOverride: String? = null,
    actions: List<CustomAccessibilityAction> = emptyList()
) {
    val summary = photoBatchItemStatus(state, running)
    val label = batchResultLabel(
        number = number,
        state = state,
        running = running,
        draft = draft,
        error = error,
        photo = photo,
        speech = speech,
        originalNote = originalNote,
        noteOverride = noteOverride
    )
    Box(modifier = Modifier.fillMaxWidth()) {
        // In reader mode the row hides its own semantics; the overlay target below takes over.
        val clickableModifier = if (reader) {
            // No clickable here and an empty semantics block, so the two Text children are not
            // announced separately and opening happens only through the overlay.
            Modifier.clearAndSetSemantics { }
        } else {
            (if (onOpen != null) Modifier.clickable { onOpen() } else Modifier).clearAndSetSemantics {
                contentDescription = label
                customActions = actions
                if (onOpen != null) {
                    onClick(label = "查看图片") { onOpen(); true }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(clickableModifier),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // An empty summary, as for "saved", leaves just the number in the title.
            Text(
                text = if (summary.isEmpty()) "图片$number" else "图片$number，$summary",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are dropped, so draft "abc" with a blank error shows "abc"; if both are
            // blank a single space is shown, and minLines keeps the row three lines tall.
            Text(
                text = listOf(draft, error).filter { it.isNotBlank() }.joinToString("\n").ifBlank { " " },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                minLines = 3
            )
        }
        if (reader) {
            // Drawn after the Column and sized with matchParentSize, so it covers the row and
            // receives focus and taps in its place.
            BatchAccessibilityTarget(
                label,
                "查看图片",
                restoreFocus,
                onOpen,
                Modifier.matchParentSize(),
                actions,
                true
            )
        }
    }
}

/**
 * Any state not listed, including an empty one, falls to the else branch; only "waiting" depends
 * on running.
 */
fun photoBatchItemStatus(state: String, running: Boolean): String = when (state) {
    "waiting" -> if (running) "识别中" else "尚未完成"
    "ready" -> "备注待保存"
    "saved" -> ""
    "failed" -> "识别失败"
    "conflict" -> "未写入备注"
    "skipped" -> "已结束"
    else -> "等待识别"
}
