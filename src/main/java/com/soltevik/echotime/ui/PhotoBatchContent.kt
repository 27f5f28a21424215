/*
 * Renders the photo batch-recognition panel in Jetpack Compose, reading a State of
 * PhotoBatchScreenState and sending user actions to PhotoBatchController. The panel shows exactly
 * one body, chosen by a chain of conditions: a finished record, an empty selection, an over-limit
 * review, a sign-in prompt, an ineligibility notice, a loading or failure view, or the ready view
 * with note-strategy menu, funding summary, consent row and start actions. The caller owns the
 * menu, consent and start-request MutableState values, so they outlive recomposition of this
 * panel. PhotoBatchResultListHeader forwards every argument unchanged to the private content
 * function.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import org.json.JSONObject

@Composable
fun RowScope.PhotoBatchCloseButtonLabel(
    controller: PhotoBatchController,
    completeAndReturn: Boolean,
    screenState: State<PhotoBatchScreenState>
) {
    // The when order sets precedence: choosingNext wins even in review mode, and completeAndReturn
    // only counts when neither earlier case holds.
    Text(
        when {
            screenState.value.choosingNext -> "返回照片"
            controller.reviewOnly -> "返回"
            completeAndReturn -> "完成并返回"
            else -> "返回照片"
        }
    )
}

// Batch-recognition panel: status text, action buttons, note-strategy menu and consent row.
@Composable
private fun PhotoBatchContent(
    screenState: State<PhotoBatchScreenState>,
    recordContent: (@Composable (JSONObject) -> Unit)?,
    controller: PhotoBatchController,
    onLoginClick: () -> Unit,
    onBenefitsClick: () -> Unit,
    selectedCount: Int,
    budget: PhotoBatchBudget,
    canStart: Boolean,
    noteStrategy: String,
    onUpgradeClick: () -> Unit,
    onPhotoSelected: (PhotoItem) -> Unit,
    menuOpen: MutableState<Boolean>,
    consentChecked: MutableState<Boolean>,
    startRequested: MutableState<Boolean>
) {
    // Receives the counts from PhotoBatchFundingActions through onStart. It sets startRequested
    // before starting, then passes the current note strategy and checkbox value to the controller.
    fun startRecognition(itemCount: Int, maxPoints: Int) {
        startRequested.value = true
        controller.start(noteStrategy, itemCount, maxPoints, consentChecked.value)
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Every branch below reads this snapshot, but the semantics block re-reads
        // screenState.value when it runs.
        val state = screenState.value
        if (state.message.isNotEmpty()) {
            Text(
                state.message,
                modifier = Modifier.semantics {
                    // Every message except this one pause text becomes a polite live region, so
                    // accessibility services announce its changes. The pause text stays silent.
                    if (screenState.value.message != "当前任务完成后暂停") liveRegion = LiveRegionMode.Polite
                }
            )
        }
        if (state.backgroundNotice.isNotBlank()) Text(state.backgroundNotice)
        // A record is ignored while choosingNext, so the selection branches show instead of the
        // last result.
        val record = state.takeIf { !it.choosingNext }?.record
        if (record != null) {
            recordContent?.invoke(record)
        } else if (state.photos.isEmpty() && !state.busy) {
            Text(if (state.onlyUnnoted) "当前没有未备注图片" else "请先选择图片。")
            Button(controller::hide, Modifier.fillMaxWidth()) { Text("重新点选第一张照片") }
        } else if (controller.reviewOnly && state.photos.size > 50) {
            Text("每次最多识别 50 张，当前已选 ${state.photos.size} 张。")
            Button(controller::hide, Modifier.fillMaxWidth()) { Text("重新选择照片") }
        } else if (!state.signedIn && !state.busy) {
            Text("登录后使用")
            Button(
                onClick = {
                    controller.hideForAccountPage()
                    onLoginClick()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("登录") }
        } else if (state.options?.optBoolean("eligible") == false && !state.busy) {
            // Requires options to be loaded. optBoolean yields false when the key is absent, so
            // options without "eligible" also land here. Null options skip this branch and fall
            // through.
            Text(if (controller.reviewOnly) "AI 复核需要增强权益包。" else "批量识别需要增强权益包。单张 AI 描述可使用每月图片额度。")
            // The single-photo shortcut appears only outside review mode and only with exactly one
            // photo. singleOrNull returns null for zero, two or more.
            if (!controller.reviewOnly) state.photos.singleOrNull()?.let { photo ->
                Button(
                    onClick = {
                        controller.adjustSelection(single = true)
                        onPhotoSelected(photo)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("使用识别当前图片") }
            }
            Button(
                onClick = {
                    controller.hideForAccountPage()
                    onBenefitsClick()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("查看增强权益") }
        } else if (state.options?.optBoolean("eligible") != true || state.consent == null) {
            // Reached when eligibility is not true, or when consent data is still null. While busy
            // it shows a spinner; otherwise a retry button calls reloadOptions.
            if (state.busy) {
                CircularProgressIndicator()
                Text("正在加载…")
            } else {
                Text("加载失败，请重试。")
                Button(controller::reloadOptions, Modifier.fillMaxWidth()) { Text("重试") }
            }
        } else {
            // selectedCount comes from the caller and can be zero even though photos is non-empty.
            // Zero shows the all-noted message, and the summary, consent row and actions below
            // stay hidden.
            Text(if (selectedCount == 0) "所选图片均有备注" else "本次识别 $selectedCount 张")
            if (state.selectionScope != null) {
                TextButton(onClick = { controller.adjustSelection() }) { Text("选择更大的范围") }
            }
            // The existing-note menu is hidden in review mode and when onlyUnnoted is set.
            if (!controller.reviewOnly && !state.onlyUnnoted) {
                val options = listOf("skip" to "跳过", "append" to "追加", "replace" to "替换")
                Box(contentAlignment = Alignment.TopStart) {
                    TextButton(onClick = { menuOpen.value = true }) {
                        // first throws if noteStrategy is not "skip", "append" or "replace", so
                        // the caller must keep it within these keys.
                        Text("已有备注：${options.first { it.first == noteStrategy }.second}")
                    }
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false }
                    ) {
                        // Each item marks itself selected for the current strategy. A click stores
                        // the choice through the controller, and the label updates once the caller
                        // recomposes with the new noteStrategy.
                        options.forEach { (value, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    controller.setNoteStrategy(value)
                                    menuOpen.value = false
                                },
                                modifier = Modifier.semantics { selected = noteStrategy == value }
                            )
                        }
                    }
                }
            }
            if (selectedCount > 0) {
                PhotoBatchFundingSummary(budget)
            }
            // Shown only when photos are selected and consent is required but not yet confirmed.
            // The checkbox value lives in consentChecked and goes to controller.start.
            state.consent?.takeIf { selectedCount > 0 && it.consent.required && !it.consent.confirmed }?.let { consentState ->
                Text(consentState.consent.notice)
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        value = consentChecked.value,
                        role = Role.Checkbox,
                        onValueChange = { consentChecked.value = it }
                    ),
                    verticalAlignment = Alignment.Top
                ) {
                    // onCheckedChange is null, so the row's toggleable handles taps and the whole
                    // row acts as one checkbox target.
                    Checkbox(checked = consentChecked.value, onCheckedChange = null)
                    Text("同意以上 AI 数据处理说明", Modifier.padding(top = 12.dp))
                }
            }
            if (selectedCount > 0) {
                // canStart is computed by the caller. Recharge first hides the panel for the
                // account page, then calls onUpgradeClick.
                PhotoBatchFundingActions(
                    budget = budget,
                    ready = canStart,
                    busy = state.busy,
                    onStart = ::startRecognition,
                    onRetry = controller::reloadOptions,
                    onRecharge = {
                        controller.hideForAccountPage()
                        onUpgradeClick()
                    },
                    reviewOnly = controller.reviewOnly
                )
            }
        }
    }
}

// The list header of the batch dialog body is this panel.
@Composable
internal fun PhotoBatchResultListHeader(
    screenState: State<PhotoBatchScreenState>,
    recordContent: (@Composable (JSONObject) -> Unit)?,
    controller: PhotoBatchController,
    onLoginClick: () -> Unit,
    onBenefitsClick: () -> Unit,
    selectedCount: Int,
    budget: PhotoBatchBudget,
    canStart: Boolean,
    noteStrategy: String,
    onUpgradeClick: () -> Unit,
    onPhotoSelected: (PhotoItem) -> Unit,
    menuOpen: MutableState<Boolean>,
    consentChecked: MutableState<Boolean>,
    startRequested: MutableState<Boolean>
) = PhotoBatchContent(
    screenState, recordContent, controller, onLoginClick, onBenefitsClick, selectedCount, budget, canStart,
    noteStrategy, onUpgradeClick, onPhotoSelected, menuOpen, consentChecked, startRequested
)
