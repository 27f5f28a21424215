/*
 * Shows the restored photo batch as a full-width progress button, hidden when there is no record
 * or it is acknowledged, and labelled running, paused or finished from the per-photo result
 * states.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Restores the photo batch and shows its progress on a button that reopens it.
@Composable
fun PhotoBatchStatus(controller: PhotoBatchController) {
    val state by controller.state.collectAsState()
    // Runs restore once on first composition, and runCatching discards any exception it throws.
    LaunchedEffect(Unit) { runCatching { controller.restore() } }
    val record = state.record ?: return
    if (record.optBoolean("acknowledged")) return
    val results = record.batchResults()
    val active = results.any { it.getString("state") in setOf("pending", "waiting", "ready") }
    OutlinedButton(onClick = { controller.open(emptyList()) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // When idle but some result is still pending, waiting or ready, the batch reads as paused;
        // for example, idle with 3 saved and 1 waiting shows 已暂停，已处理 3／4 张.
        val label = if (state.running) "识别中" else if (active) "已暂停" else "识别结束"
        val done = results.count { it.getString("state") in setOf("saved", "failed", "skipped", "conflict") }
        Text("$label，已处理 $done／${results.size} 张")
    }
}
