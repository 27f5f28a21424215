/*
 * Renders one row of a lazy photo list by index. It looks up the photo, derives the row's
 * selection state from shared Compose state, and passes PhotoRow the row's accessibility actions
 * plus remembered tap and long-press handlers. The constructor holds everything the handlers need,
 * so one instance can be invoked for any index.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import kotlinx.coroutines.CoroutineScope

internal class PhotoListItemContent(
    private val items: List<PhotoItem>,
    private val speechSettings: MediaSpeechSettings,
    private val multiSelectDelegate: MutableState<Boolean>,
    private val selectedKeysDelegate: MutableState<Set<String>>,
    private val hapticFeedback: HapticFeedback,
    private val view: View,
    private val coroutineScope: CoroutineScope,
    private val viewModel: EchoTimeViewModel,
    private val onShowInfoDialog: (String, () -> Unit) -> Unit,
    private val navController: NavHostController,
    private val sourceKind: String,
    private val sourceId: String,
    private val customAlbumMode: Boolean,
    private val customAlbumId: Long?,
    private val onRequestShare: (List<PhotoItem>) -> Unit,
    private val removeSingleConfirmDelegate: MutableState<PhotoItem?>,
    private val onRequestDelete: (List<PhotoItem>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading .value inside the composable subscribes this row to the shared selection set, so
        // the row recomposes when a key is added or removed.
        val selected = item.photoKey in selectedKeysDelegate.value
        val multiSelect = multiSelectDelegate.value
        // This is rebuilt on every composition, not remembered. It receives the multi-select and
        // remove-confirm holders themselves rather than snapshots of their values.
        val accessibilityActions = photoAccessibilityActions(
            customAlbumMode = customAlbumMode,
            multiSelectState = multiSelectDelegate,
            customAlbumId = customAlbumId,
            viewModel = viewModel,
            scope = coroutineScope,
            onShowInfoDialog = onShowInfoDialog,
            navController = navController,
            sourceKind = sourceKind,
            sourceId = sourceId,
            onRequestShare = onRequestShare,
            removeSingleConfirmState = removeSingleConfirmDelegate,
            onRequestDelete = onRequestDelete,
            item = item
        )
        // `selected` is a key because PhotoTapAction captures it as a plain Boolean when the
        // action is created. Without that key, a tap after toggling selection would see the old
        // value. The multi-select and selected-keys holders are keyed by identity only, so a
        // change in their values alone does not rebuild the action.
        val onTap = remember(
            multiSelectDelegate,
            selected,
            selectedKeysDelegate,
            hapticFeedback,
            item,
            view,
            coroutineScope,
            viewModel,
            onShowInfoDialog,
            navController,
            sourceKind,
            sourceId
        ) {
            PhotoTapAction(
                selected = selected,
                item = item,
                onShowInfoDialog = onShowInfoDialog,
                multiSelect = multiSelectDelegate,
                selectedKeys = selectedKeysDelegate,
                haptics = hapticFeedback,
                navController = navController,
                sourceKind = sourceKind,
                sourceId = sourceId,
                scope = coroutineScope,
                viewModel = viewModel,
                view = view
            )
        }
        // Selection state is passed as holders, so toggling selection does not rebuild this
        // handler.
        val onLongPress = remember(multiSelectDelegate, hapticFeedback, selectedKeysDelegate, viewModel, item) {
            PhotoLongPressAction(item, multiSelectDelegate, hapticFeedback, viewModel, selectedKeysDelegate)
        }
        // The first argument is a one-based position: index 0 shows as 1, and index 4 shows as 5.
        PhotoRow(
            index + 1,
            item,
            speechSettings,
            multiSelect,
            selected,
            accessibilityActions,
            onTap,
            onLongPress
        )
    }
}
