/*
 * Renders one entry of a photo batch's results from a JSON object, using its "key" to find the
 * matching PhotoItem and any edited note. It derives the row's display values, then turns the
 * labels from batchResultActions into accessibility actions that each call runBatchAction. Those
 * actions open the detail dialog, read the detail aloud or retry through the controller. The row
 * and the dialog helpers share their dialog state through the MutableState arguments showDetail,
 * detailText, editingKey and noteDraft.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Builds one batch result row and handles the accessibility actions the row offers.
@Composable
internal fun PhotoBatchResultListItem(batch: List<JSONObject>, items: Map<String, PhotoItem>, mediaSettings: MediaSpeechSettings, canAskImage: Boolean, interaction: State<PhotoBatchInteractionState>, screen: State<PhotoBatchScreenState>, detailText: MutableState<String?>, editingKey: MutableState<String?>, view: View, scope: CoroutineScope, controller: PhotoBatchController, showDetail: MutableState<Boolean>, noteDraft: MutableState<String>, index: Int) {
            // An index past the end of the batch draws nothing, not even a divider.
            val result = batch.getOrNull(index) ?: return
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // getString throws a JSONException when the entry has no "key", so every entry
                // must carry one.
                val key = result.getString("key")
                // A note the user edited takes precedence over the generated draft.
                val displayedNote = if (result.optBoolean("userEdited")) {
                    // The interaction's edited notes win over the item's stored note text. If both
                    // are null, the row falls back to the generated draft below.
                    interaction.value.notes[key] ?: items[key]?.noteText
                } else {
                    null
                }
                // Entries without a "number" are numbered from their position, so index 0 shows as
                // 1.
                val number = result.optInt("number", index + 1)
                val state = result.getString("state")
                val liveAction = screen.value.running
                val draft = displayedNote ?: result.optString("draft")
                val resultError = result.optString("error")
                val item = items[key]
                val originalNote = result.optString("originalNote")
                // The inline editor shows only for the row being edited, and only while no detail
                // text is open.
                val showEditor = detailText.value == null && editingKey.value == key
                val resultState = result.optString("state")
                val taskId = result.optString("taskId")
                // Detail can be read only when there is a task id and the entry is saved, ready or
                // in conflict, or already has detail text. For example, a "failed" entry with
                // empty detail gets false.
                val canReadDetail = taskId.isNotBlank() && (result.optString("state") in setOf("saved", "ready", "conflict") || result.optString("detail").isNotBlank())
                val resultActions = batchResultActions(resultState, canReadDetail)
                // Each action lambda is remembered per label and result, so a new result object
                // rebuilds it instead of acting on stale JSON.
                val actions = resultActions.map { label ->
                    val action = remember(label, view, scope, controller, result) {
                        {
                            runBatchAction(label, result, controller, view, scope, showDetail, detailText, editingKey, noteDraft)
                        }
                    }
                    CustomAccessibilityAction(label = label, action = action)
                }
                val openDetail = remember(result) {
                    { photoBatchDialogOpenDetail(showDetail, editingKey, noteDraft, detailText, result.getString("key")) }
                }
                PhotoBatchResultRow(number, state, liveAction, draft, resultError, item, mediaSettings, originalNote, openDetail, showEditor, canAskImage, displayedNote, actions)
                HorizontalDivider()
            }
        }

/**
 * Dispatches on the exact label text, so these strings must match those produced by
 * batchResultActions. Other labels do nothing.
 */
private fun runBatchAction(label: String, result: JSONObject, controller: PhotoBatchController, view: View, scope: CoroutineScope, showDetail: MutableState<Boolean>, detailText: MutableState<String?>, editingKey: MutableState<String?>, noteDraft: MutableState<String>): Boolean {
            when (label) {
                "朗读详细描述" -> photoBatchDialogReadDetail(view, scope, showDetail, controller, detailText, result)
                "修改备注" -> photoBatchDialogOpenDetail(showDetail, editingKey, noteDraft, detailText, result.getString("key"), "edit")
                "继续提问" -> photoBatchDialogOpenDetail(showDetail, editingKey, noteDraft, detailText, result.getString("key"), "ask")
                "重试" -> controller.retryItem(result.getString("key"))
            }
            // Reports the action as handled for every label, including unmatched ones.
            return true
        }
