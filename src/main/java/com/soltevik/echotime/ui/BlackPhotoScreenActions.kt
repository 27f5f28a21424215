/*
 * Implements the actions behind a photo review screen: back navigation, photo selection, starting
 * or reopening a batch review, saving note drafts and drawing a batch record as a grid. Screen
 * state lives in Compose State and MutableState holders that the caller passes in, and each small
 * getter or setter here reads or writes one holder's value. The actions decide which step runs
 * from the batch and selection state, so the caller must keep those holders current.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.PhotoBatchResultRules
import com.soltevik.echotime.ui.components.LocalMediaGrid
import com.soltevik.echotime.ui.components.rememberMediaGrid
import org.json.JSONObject

private fun selectedKeys(state: MutableState<Set<String>>) = state.value

private fun selectionMode(state: MutableState<Boolean>) = state.value

internal fun setSelectionMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun editingKey(state: MutableState<String?>) = state.value

private fun setEditingKey(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun photoBatchState(state: State<PhotoBatchScreenState>) = state.value

private fun blackPhotoState(state: State<BlackPhotoState>) = state.value

private fun confirmShown(state: MutableState<Boolean>) = state.value

private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


/**
 * Undoes one layer per call, in a fixed order: close the note editor, then hide the batch view,
 * then leave selection mode and clear the selected keys, and only then pause playback and exit.
 * When skipSelection is true, the selection layer is passed over, so an active selection does not
 * stop the exit.
 */
internal fun back(controller: PhotoBatchController, skipSelection: Boolean, blackController: BlackPhotoController, onExit: () -> Unit, editingKeyState: MutableState<String?>, batchState: State<PhotoBatchScreenState>, selectionModeState: MutableState<Boolean>, selectedKeysState: MutableState<Set<String>>) {
    if (editingKey(editingKeyState) != null) {
        setEditingKey(editingKeyState, null)
        return
    }
    if (photoBatchState(batchState).visible) {
        controller.hide()
        return
    }
    if (selectionMode(selectionModeState) && !skipSelection) {
        setSelectionMode(selectionModeState, false)
        setSelectedKeys(selectedKeysState, emptySet())
        return
    }
    blackController.pause()
    onExit()
}

/**
 * Selects every photo in the list and turns selection mode on, so selection starts from all photos
 * rather than from none.
 */
internal fun enter(list: List<PhotoItem>, selectedKeysState: MutableState<Set<String>>, selectionModeState: MutableState<Boolean>) {
    setSelectedKeys(selectedKeysState, list.map { it.photoKey }.toSet())
    setSelectionMode(selectionModeState, true)
}


internal fun openReview(controller: BlackPhotoController, batchController: PhotoBatchController, list: List<PhotoItem>, batchState: State<PhotoBatchScreenState>, blackState: State<BlackPhotoState>, selectionModeState: MutableState<Boolean>, selectedKeysState: MutableState<Set<String>>) {
    // Playback is paused before either branch runs, including when nothing ends up being opened.
    controller.pause()
    // An unacknowledged record that still has unfinished items is reopened instead of starting a new batch.
    val openRecord = photoBatchState(batchState).record
    val hasOpenRecord = openRecord != null && !openRecord.optBoolean("acknowledged") &&
        openRecord.getJSONArray("items")?.objects()?.any {
            it.optString("state") in setOf("pending", "waiting", "ready", "failed")
        } == true
    if (hasOpenRecord) {
        batchController.open(emptyList())
        return
    }
    // Photos that already have a review are skipped. In selection mode, only the selected keys are
    // kept.
    val selectedList = list.filter {
        !blackPhotoState(blackState).reviews.containsKey(it.photoKey) &&
            (!selectionMode(selectionModeState) || it.photoKey in selectedKeys(selectedKeysState))
    }
    // Outside selection mode the batch is capped at 50. For example, 120 photos with 30 already
    // reviewed give 90 candidates, and the first 50 of those are opened. If the candidate list is
    // empty, nothing is opened.
    val items = if (selectionMode(selectionModeState)) selectedList else selectedList.take(50)
    if (items.isNotEmpty()) batchController.open(items, selectionScope = "black-review")
}

internal fun onDetailAction(items: Map<String, PhotoItem>, item: PhotoItem, model: EchoTimeViewModel, draft: String, isCaption: Boolean) {
    // Looks up the latest copy of the item by key, so the draft is merged with the current note
    // text rather than with a stale copy. When the key is missing, it falls back to the passed
    // item.
    val currentItem = items[item.photoKey] ?: item
    model.saveNote(currentItem, AiPhotoRules.saveEditableNoteDraft(currentItem.noteText, draft, !isCaption))
}

@Composable
internal fun blackPhotoRecordContent(state: State<PhotoBatchScreenState>, itemsByKey: Map<String, PhotoItem>, numbers: Map<String, Int>, settings: MediaSpeechSettings, editingKeyState: MutableState<String?>, record: JSONObject) {
    val gridState = rememberMediaGrid()
    val recordList = record.getJSONArray("items").objects()
    // Entries are reordered by the indices that displayIndices returns for the record keys and the
    // current result priority.
    val displayed = PhotoBatchResultRules.displayIndices(recordList.map { it.getString("key") }, photoBatchState(state).resultPriority).map { recordList[it] }
    CompositionLocalProvider(LocalMediaGrid provides gridSelected(gridState)) {
        // Grid mode places three entries per row, and list mode places one.
        for (chunk in displayed.chunked(if (gridSelected(gridState)) 3 else 1)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for (entry in chunk) {
                    // Keying each entry by its photo key keeps tile state attached to the right
                    // photo when the order changes.
                    key(entry.getString("key")) {
                        val item = itemsByKey[entry.getString("key")]
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Record entries whose key has no matching photo leave an empty
                            // weighted cell.
                            if (item != null) {
                                val number = numbers[item.photoKey]
                                // A missing number falls back to 1. Tapping the tile opens the
                                // note editor for this photo.
                                BlackPhotoTile(item, number ?: 1, settings, false, false, entry.optString("draft"), emptyList(), remember(item) { { setEditingKey(editingKeyState, item.photoKey) } }, {}, photoBatchItemStatus(entry.optString("state"), photoBatchState(state).running), entry.optString("error"))
                            }
                        }
                    }
                }
                if (gridSelected(gridState)) {
                    // Pads short rows so that every tile keeps one third of the width. For
                    // example, 7 entries split into rows of 3, 3 and 1, and the last row gets 2
                    // spacers.
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

private fun gridSelected(state: MutableState<Boolean>) = state.value

internal fun confirmSelection(list: List<PhotoItem>, state: MutableState<Set<String>>) {
    // Toggles between selecting all and selecting none. The check compares counts only, so any
    // selection whose size equals the list size counts as full and is cleared.
    setSelectedKeys(state, if (selectedKeys(state).size == list.size) emptySet() else list.map { it.photoKey }.toSet())
}

@Composable
internal fun RowScope.selectionButtonContent(list: List<PhotoItem>, state: MutableState<Set<String>>) {
    // The label follows the same count check as confirmSelection, so it always names the action a
    // tap would take.
    Text(if (selectedKeys(state).size == list.size) "取消全选" else "全选")
}
