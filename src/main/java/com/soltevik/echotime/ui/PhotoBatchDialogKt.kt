/*
 * Renders a scrollable panel, capped at half the screen height, that summarizes a batch JSON
 * object and offers only the actions that fit its current state. Item "state" strings are grouped
 * into active, waiting and finished sets. Those sets, the screen state's busy, running and
 * pauseRequested flags, and the batch's "stopped" and "fundingPaused" flags decide which buttons
 * appear. Each button forwards to a PhotoBatchController method. Closing a live batch goes through
 * confirmClose rather than onDismiss. PhotoBatchFooter exposes the private content with the same
 * arguments.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Body of the batch progress panel: progress counts, pause and resume actions,
// funding notes and retry buttons.
@Composable
private fun PhotoBatchContent(
    batch: JSONObject,
    controller: PhotoBatchController,
    onDismiss: () -> Unit,
    canPreserve: Boolean,
    state: State<PhotoBatchScreenState>,
    confirmClose: MutableState<Boolean>
) {
    // These are read from state.value during composition, so a change to any of them recomposes
    // the panel.
    val busy = state.value.busy
    val running = state.value.running
    val pauseRequested = state.value.pauseRequested
    // The "items" key must exist, because getJSONArray throws a JSONException otherwise; each
    // entry also needs a string "state", since getString throws when it is missing.
    val states = batch.getJSONArray("items").objects()
    val hasActive = states.any { it.getString("state") in setOf("pending", "waiting", "ready") }
    val hasWaiting = states.any { it.getString("state") in setOf("pending", "waiting") }
    // Unrecognized states count toward neither group. For example, 10 items with 3 saved, 1 failed
    // and 6 pending display 4／10.
    val finished = states.count { it.getString("state") in setOf("saved", "failed", "skipped", "conflict") }
    val results = batch.batchResults()
    // This count comes from batchResults rather than items, so it can differ from the failed items
    // counted above.
    val failed = results.count { it.getString("state") == "failed" }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.5f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "已处理 $finished／${states.size} 张")
        if (failed > 0) Text(text = "$failed 张识别失败")
        // An indeterminate bar marks work that is busy but not a running pass.
        if (busy && !running) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (running) {
            // The button is disabled once a pause is requested, and its label changes so the
            // pending pause stays visible.
            OutlinedButton(
                onClick = remember(controller) { controller::pause },
                modifier = Modifier.fillMaxWidth(),
                enabled = !pauseRequested
            ) { Text(text = if (pauseRequested) "当前任务完成后暂停" else "暂停") }
        } else if (!busy) {
            if (hasActive) Text(text = "已暂停")
            // Resume options appear only while some item is still pending or waiting and the batch
            // is not stopped.
            if (hasWaiting && !batch.optBoolean("stopped")) {
                if (batch.optBoolean("fundingPaused")) {
                    // If the budget is null, only the discard TextButton is shown for a funding
                    // pause.
                    val budget = controller.continuationBudget
                    if (budget != null) {
                        PhotoBatchFundingSummary(budget)
                        // When everything can be funded, resume spends continuationPoints;
                        // otherwise the button hides the dialog for the account page and then
                        // dismisses it.
                        if (budget.canFundAll) {
                            Button(onClick = remember(controller) { { controller.resume(controller.continuationPoints) } }, modifier = Modifier.fillMaxWidth()) { Text(text = if (controller.continuationPoints > 0) "使用 ${controller.continuationPoints} 时光点继续识别" else "继续识别") }
                        } else {
                            Button(onClick = remember(controller, onDismiss) { { controller.hideForAccountPage(); onDismiss() } }, modifier = Modifier.fillMaxWidth()) { skipFundingLabel() }
                        }
                        // This offers resuming without spending points, and only when some items
                        // can run on quota alone.
                        if (budget.quotaOnlyCount > 0 && controller.continuationPoints > 0) {
                            OutlinedButton(onClick = remember(controller) { { controller.resume() } }, modifier = Modifier.fillMaxWidth()) { quotaOnlyLabel() }
                        }
                    }
                    TextButton(onClick = remember(controller) { controller::stop }) { fundingDiscardLabel() }
                } else Button(onClick = remember(controller) { { controller.resume() } }, modifier = Modifier.fillMaxWidth()) { Text(text = if (controller.reviewOnly) "继续复核" else "继续识别") }
            }
            // This check is independent of the waiting test, so saving ready items can sit beside
            // the resume controls.
            if (states.any { it.getString("state") == "ready" }) {
                Button(onClick = remember(controller) { controller::saveReady }, modifier = Modifier.fillMaxWidth()) { Text(text = if (controller.reviewOnly) "继续复核" else "重试保存备注") }
                Text(text = if (controller.reviewOnly) "不会重复消耗次数或时光点。" else "仅重试保存，不再消耗额度或时光点。")
            }
            if (hasActive && !batch.optBoolean("stopped")) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The close action only raises the confirmation flag, leaving the actual
                    // dismissal to whoever observes confirmClose.
                    TextButton(onClick = remember { { confirmClose.value = true } }) { dismissLabel() }
                }
            }
            // These follow-up actions appear only after no item is pending, waiting or ready.
            if (!hasActive) {
                if (results.any { it.getString("state") in setOf("failed", "ready", "conflict") }) OutlinedButton(onClick = remember(controller) { controller::retryFailed }, modifier = Modifier.fillMaxWidth()) { failedRetryLabel() }
                if (state.value.hasQueuedSelection) OutlinedButton(onClick = remember(controller) { controller::configureSelected }, modifier = Modifier.fillMaxWidth()) { Text(text = "处理新选择的 ${state.value.photos.size} 张图片") }
                // canPreserve decides whether the main action prepares a next batch or finishes
                // the current one.
                if (canPreserve) Button(onClick = remember(controller) { controller::prepareNextBatch }, modifier = Modifier.fillMaxWidth()) { saveRetryLabel() } else Button(onClick = remember(controller) { controller::finish }, modifier = Modifier.fillMaxWidth()) { reviewRetryLabel() }
            }
            if (!hasWaiting && states.any { it.getString("state") == "ready" }) Button(onClick = remember(controller) { controller::retryFailed }, modifier = Modifier.fillMaxWidth()) { pendingRetryLabel() }
        }
    }
}

// The footer of the batch dialog body is this panel.
@Composable
internal fun PhotoBatchFooter(
    batch: JSONObject,
    controller: PhotoBatchController,
    onDismiss: () -> Unit,
    canPreserve: Boolean,
    state: State<PhotoBatchScreenState>,
    confirmClose: MutableState<Boolean>
) = PhotoBatchContent(batch, controller, onDismiss, canPreserve, state, confirmClose)
