/*
 * Compose pieces for batch photo recognition: a count of notes a run would replace, a start
 * helper, a finished summary, a continue-or-interrupt row and spoken accessibility updates. Screen
 * values come from PhotoBatchScreenState, and user actions go to PhotoBatchController. The
 * announcements keep the last seen running flag, so they speak only when it changes.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.rules.PhotoBatchResultRules
import com.soltevik.echotime.ui.theme.EchoTimePalette

// Counts how many of the first `limit` photos already carry a note that a batch run would overwrite.
@Composable private fun PhotoBatchReplaceNotice(limit: Int, state: State<PhotoBatchScreenState>) {
    // Blank notes are not counted, and fewer photos than limit just counts them all; with notes
    // "a", " ", "b" and limit 3 the count is 2.
    val replaced = state.value.photos.take(limit).count { it.noteText.isNotBlank() }
    Text("将替换 $replaced 张图片的原备注。")
}

private fun startPhotoBatch(controller: PhotoBatchController, mode: String, offset: Int, limit: Int, pendingRange: MutableState<Pair<Int, Int>?>, overwrite: MutableState<Boolean>) {
    // The pending range is cleared before the run starts, and the overwrite choice is read at call
    // time.
    pendingRange.value = null
    controller.start(mode, offset, limit, overwrite.value)
}

@Composable internal fun PhotoBatchSummary(recognized: Int, photos: List<*>) =
    Text("已识别 $recognized／${photos.size} 张。\n现有备注和结果保留，剩余图片不再识别。已提交的图片仍可能产生用量。")

@Composable internal fun PhotoBatchConfirm(controller: PhotoBatchController, confirm: MutableState<Boolean>) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
    // Each button resets confirm before calling the controller.
    TextButton({ confirm.value = false; controller.resume() }, Modifier.weight(1f, false), colors = ButtonDefaults.textButtonColors(containerColor = EchoTimePalette.surfaceAlt, contentColor = EchoTimePalette.primaryDark)) { Text("继续后台") }
    TextButton({ confirm.value = false; controller.stop() }, Modifier.weight(1f, false), colors = ButtonDefaults.textButtonColors(containerColor = EchoTimePalette.surfaceAlt, contentColor = EchoTimePalette.primaryDark)) { Text("中断") }
}

@Composable internal fun PhotoBatchAnnouncements(state: PhotoBatchScreenState) {
    // The remembered flag starts at the current value, so the first composition announces nothing.
    val view = LocalView.current; val previous = remember { mutableStateOf(state.running) }
    LaunchedEffect(state.running) {
        if (previous.value != state.running && state.message.isEmpty() && state.foreground) {
            val items = state.record?.getJSONArray("items")?.objects().orEmpty()
            // A pending or waiting item means paused rather than finished; a null record gives an
            // empty list and a summary of no states.
            val paused = items.any { it.getString("state") in setOf("pending", "waiting") }
            view.announceForAccessibility(if (state.running) "开始识别" else if (paused) "已暂停" else PhotoBatchResultRules.summary(items.map { it.getString("state") }))
        }
        // The flag is updated even when nothing was announced.
        previous.value = state.running
    }
    // Speaks only while running.
    LaunchedEffect(state.pauseRequested) { if (state.pauseRequested && state.running) view.announceForAccessibility("当前任务完成后暂停") }
}
