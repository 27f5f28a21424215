/*
 * Builds one row of a photo list and its screen-reader actions. PhotoRow gives the whole row a
 * single content description from PhotoListRules and clears the semantics of its visible texts, so
 * the row is read only once. photoAccessibilityActions maps the labels from
 * AccessibilityActionRules to callbacks. Note and share first pass through validateSinglePhoto.
 * Delete acts at once, and so does remove, which is offered only when a custom album id is known.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AccessibilityActionRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.mediaThumbnailSize
import com.soltevik.echotime.ui.theme.thumbnailShape
import kotlinx.coroutines.CoroutineScope

/**
 * One photo of a list: thumbnail, number, time and note. Screen readers hear the label of
 * PhotoListRules, in the order and with the fields the speech settings choose; in multi-select it
 * starts with the selection state.
 */
@Composable
internal fun PhotoRow(
    number: Int,
    photo: PhotoItem,
    speechSettings: MediaSpeechSettings,
    multiSelect: Boolean,
    selected: Boolean,
    accessibilityActions: List<CustomAccessibilityAction>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // selectionState is null outside multi-select, so the label speaks no selection state there.
    // The visual selected flag stays false in that case too, even if selected is true.
    EchoInteractiveRow(
        contentDescription = PhotoListRules.accessibilityLabel(
            number = number,
            photo = photo,
            selectionState = if (multiSelect) selected else null,
            speechSettings = speechSettings,
        ),
        selected = multiSelect && selected,
        accessibilityActions = accessibilityActions,
        onClick = onClick,
        onLongClick = onLongClick,
    ) {
        // No content description: the row label speaks for the whole row.
        AsyncImage(
            model = photo.contentUri,
            contentDescription = null,
            modifier = Modifier.size(mediaThumbnailSize).clip(thumbnailShape).background(EchoTimePalette.thumbnail),
            contentScale = ContentScale.Crop,
        )
        // clearAndSetSemantics empties the semantics of these texts, so a screen reader does not
        // read the number, time and note again after the row label.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp).clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The visible number is the one passed in, so number 3 shows 图片3.
            Text("图片$number", style = MaterialTheme.typography.titleMedium, color = EchoTimePalette.textPrimary)
            Text(PhotoListRules.displayTime(photo), color = EchoTimePalette.textSecondary)
            // The note line is left out entirely when the summary is empty.
            PhotoListRules.noteSummary(photo.noteText).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = EchoTimePalette.textPrimary)
            }
        }
    }
}

/**
 * The row's custom actions, in the order of AccessibilityActionRules. None while multi-select is
 * on, where a tap selects. Actions whose screens belong to other parts of the app (AI, albums)
 * are left out here.
 */
internal fun photoAccessibilityActions(
    customAlbumMode: Boolean,
    multiSelectState: MutableState<Boolean>,
    customAlbumId: Long?,
    viewModel: EchoTimeViewModel,
    scope: CoroutineScope,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    navController: NavHostController,
    sourceKind: String,
    sourceId: String,
    onRequestShare: (List<PhotoItem>) -> Unit,
    removeSingleConfirmState: MutableState<PhotoItem?>,
    onRequestDelete: (List<PhotoItem>) -> Unit,
    item: PhotoItem,
): List<CustomAccessibilityAction> {
    // While multi-select is on, no custom actions are offered and a tap selects instead.
    if (multiSelectState.value) return emptyList()
    // The note route uses the photo returned by validation with mode "note" and the list's own
    // source kind and id, so the detail opens within the same list.
    return AccessibilityActionRules.photoItemActions(customAlbumMode).mapNotNull { label ->
        val action: (() -> Unit)? = when (label) {
            "手动备注" -> {
                { validateSinglePhoto(scope, viewModel, onShowInfoDialog, item) { navController.navigate(photoRoute("note", sourceKind, sourceId, it.photoKey)) } }
            }
            "分享" -> {
                { validateSinglePhoto(scope, viewModel, onShowInfoDialog, item) { onRequestShare(listOf(it)) } }
            }
            "移除" -> if (customAlbumId != null) {
                { removeSingleConfirmState.value = item }
            } else {
                // Without a custom album id, the remove label maps to null and mapNotNull drops
                // it.
                null
            }
            "删除" -> {
                { onRequestDelete(listOf(item)) }
            }
            else -> null
        }
        // Labels not handled above also map to null and are dropped. Each kept action runs its
        // callback and returns true to report the action as handled.
        action?.let { run -> CustomAccessibilityAction(label) { run(); true } }
    }
}
