/*
 * Builds the per-photo tile and the action-button row for a screen that reviews a batch of pending
 * photos. Selection is held in two caller-owned MutableStates, the set of selected photo keys and
 * the selection-mode flag, which the tile, its accessibility actions and the buttons all read and
 * write. Work on the photos goes through BlackPhotoController (exclude, pause, resume, restart)
 * and openReview, while deletion itself is handed to the onDelete callback. Review drafts and
 * detection progress are read from BlackPhotoState.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem

/**
 * Passes the current selection to controller.exclude, then clears the selection and leaves
 * selection mode; the keys must be read before they are cleared.
 */
internal fun keepSelected(
    controller: BlackPhotoController,
    selectedKeys: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>
) {
    controller.exclude(selectedKeys.value)
    selectedKeys.value = emptySet()
    selectionMode.value = false
}

/**
 * Pauses the controller first, then hands the selected pending items to onDelete in pending order;
 * it does not clear the selection or leave selection mode itself.
 */
internal fun deleteSelected(
    controller: BlackPhotoController,
    pending: List<PhotoItem>,
    selectedKeys: MutableState<Set<String>>,
    onDelete: (List<PhotoItem>) -> Unit
) {
    controller.pause()
    // Selected keys with no matching pending item are dropped, so pending [a, b, c] with selection
    // {c, x} yields [c].
    val targets = pending.filter { it.photoKey in selectedKeys.value }
    onDelete(targets)
}

@Composable
internal fun photoItemContent(
    controller: BlackPhotoController,
    reviewConfig: State<PhotoBatchScreenState>,
    state: State<BlackPhotoState>,
    batch: PhotoBatchController,
    pending: List<PhotoItem>,
    selectedKeys: MutableState<Set<String>>,
    activeKey: MutableState<String?>,
    selectionMode: MutableState<Boolean>,
    photo: PhotoItem,
    index: Int,
    indices: Map<String, Int>,
    settings: MediaSpeechSettings,
    view: View,
    onDelete: (List<PhotoItem>) -> Unit
) {
    // Offers four custom accessibility actions in selection mode and a single one otherwise; every
    // action lambda returns true to report that it was handled.
    val photoA11yActions = if (selectionMode.value) {
        // With an empty selection this action does nothing but still reports success.
        val axAiReview = {
            if (selectedKeys.value.isNotEmpty()) {
                openReview(controller, batch, pending, reviewConfig, state, selectionMode, selectedKeys)
            }
            true
        }
        val photoKeepSelected = { keepSelected(controller, selectedKeys, selectionMode); true }
        val photoDeleteSelected = { deleteSelected(controller, pending, selectedKeys, onDelete); true }
        val axExitMulti = { selectionMode.value = false; selectedKeys.value = emptySet(); true }
        listOf(
            CustomAccessibilityAction("AI 复核", axAiReview),
            CustomAccessibilityAction("保留", photoKeepSelected),
            CustomAccessibilityAction("删除", photoDeleteSelected),
            CustomAccessibilityAction("退出多选", axExitMulti)
        )
    } else {
        val axMultiSelect = { enter(pending, selectedKeys, selectionMode); true }
        listOf(
            CustomAccessibilityAction("多选模式", axMultiSelect)
        )
    }
    // The tile number comes from indices by photo key, falling back to the 1-based list position,
    // so index 0 with no map entry shows 1.
    val platformIndex = indices[photo.photoKey] ?: (index + 1)
    // The description is the review draft stored for this key, or an empty string when no review
    // exists yet.
    BlackPhotoTile(
        photo = photo,
        number = platformIndex,
        speech = settings,
        multi = selectionMode.value,
        selected = photo.photoKey in selectedKeys.value,
        description = state.value.reviews[photo.photoKey]?.draft ?: "",
        actions = photoA11yActions,
        onClick = {
            if (selectionMode.value) {
                // The membership check happens before the toggle, so the spoken announcement
                // describes the new state: a photo that was selected is removed and announced as
                // deselected.
                val selected = photo.photoKey in selectedKeys.value
                selectedKeys.value = if (selected) selectedKeys.value - photo.photoKey
                else selectedKeys.value + photo.photoKey
                view.announceForAccessibility(if (selected) "已取消选择" else "已选中")
            } else {
                // Outside selection mode a tap only records this photo as the active one.
                activeKey.value = photo.photoKey
            }
        },
        onLongClick = {
            if (!selectionMode.value) {
                // A long click only enters selection mode and is ignored when already in it.
                enter(pending, selectedKeys, selectionMode)
            }
        }
    )
}

@Composable
internal fun FlowRowScope.actionButtons(
    leaveOnly: Boolean,
    reviewConfig: State<PhotoBatchScreenState>,
    state: State<BlackPhotoState>,
    controller: BlackPhotoController,
    batch: PhotoBatchController,
    pending: List<PhotoItem>,
    selectedKeys: MutableState<Set<String>>,
    selectionMode: MutableState<Boolean>,

    onDelete: (List<PhotoItem>) -> Unit,
    onDone: () -> Unit
) {
    // In leave-only mode the row has a single button that pauses detection before calling onDone.
    if (leaveOnly) {
        Button(
            onClick = { controller.pause(); onDone() },
            enabled = true,
            content = { Text("暂停并离开") }
        )
    } else {
        val reviewAction = {
            openReview(controller, batch, pending, reviewConfig, state, selectionMode, selectedKeys)
        }
        Button(
            onClick = reviewAction,
            // enabled while some photo has no review yet and, in multi-select, is selected
            enabled = pending.any {
                it.photoKey !in state.value.reviews &&
                    (!selectionMode.value || it.photoKey in selectedKeys.value)
            },
            content = { Text("AI 逐张复核") }
        )
        // Keep and delete stay disabled while nothing is selected.
        if (selectionMode.value) {
            val multiKeep = { keepSelected(controller, selectedKeys, selectionMode) }
            TextButton(
                onClick = multiKeep,
                enabled = selectedKeys.value.isNotEmpty(),
                content = { Text("保留选中（继续断开）") }
            )
            val multiDelete = { deleteSelected(controller, pending, selectedKeys, onDelete) }
            TextButton(
                onClick = multiDelete,
                enabled = selectedKeys.value.isNotEmpty(),
                content = { Text("删除选中", color = MaterialTheme.colorScheme.error) }
            )
        } else {
            // Entering multi-select is disabled when there are no pending photos.
            val enableMulti = { enter(pending, selectedKeys, selectionMode) }
            TextButton(
                onClick = enableMulti,
                enabled = pending.isNotEmpty(),
                content = { Text("多选操作") }
            )
            // Running shows pause; otherwise fewer processed than keys shows resume, e.g. 3 of 5
            // processed; when all are processed, e.g. 5 of 5, restart is shown.
            if (state.value.running) {
                val pauseA = { controller.pause() }
                TextButton(
                    onClick = pauseA,
                    enabled = true,
                    content = { Text("暂停检测") }
                )
            } else if (state.value.processed < state.value.keys.size) {
                val resume = { controller.resume() }
                TextButton(
                    onClick = resume,
                    enabled = true,
                    content = { Text("继续检测") }
                )
            } else {
                // Clears any leftover selected keys before restarting so that no stale keys carry
                // over.
                val restart = {
                    selectedKeys.value = emptySet()
                    controller.restart()
                }
                TextButton(
                    onClick = restart,
                    enabled = true,
                    content = { Text("重新检测") }
                )
            }
        }
    }
}
