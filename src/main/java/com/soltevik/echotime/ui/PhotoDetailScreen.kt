/*
 * Resolves a photo's source list (all photos, a custom album, a system folder or a place) and
 * shows one photo of it at a time, with a toolbar, swipe navigation, a configurable bottom menu
 * and dialogs for properties, 更多, album removal and note editing. Only the current photo key is
 * kept in saveable state. The list is recomputed from the UI state and the index is looked up on
 * every composition, so a photo that drops out of the list makes the screen pop back. Buttons and
 * swipes only change currentKey, and an effect keyed on it sends the accessibility announcement.
 * Menu actions go through one handler, which the visible row and the 更多 dialog share.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.soltevik.echotime.data.places.PlaceEntry
import com.soltevik.echotime.domain.model.DetailMenuAction
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.AiPhotoRules
import com.soltevik.echotime.domain.rules.DetailBottomMenuRules
import com.soltevik.echotime.domain.rules.DetailNavigationRules
import com.soltevik.echotime.domain.rules.MediaPropertyRules
import com.soltevik.echotime.domain.rules.NotePreviewRules
import com.soltevik.echotime.domain.rules.PageAccessibilityRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.theme.EchoTimePalette
import kotlinx.coroutines.launch

/**
 * The photos of a source list, in the list's order: all photos, a custom album's or a system
 * folder's.
 */
internal fun photosOfSource(state: EchoTimeUiState, sourceKind: String, sourceId: String, places: List<PlaceEntry> = emptyList()): List<PhotoItem> {
    // The source kind picks the filter. Any other kind, PHOTO_SOURCE_ALL among them, falls to the
    // else branch and keeps every photo.
    val photos = when (sourceKind) {
        PHOTO_SOURCE_CUSTOM -> {
            // A custom album's id is the numeric sourceId. A non-numeric id, or an id missing from
            // albumPhotoKeys, gives an empty key set and so an empty list rather than an error.
            val keys = sourceId.toLongOrNull()?.let { state.albumPhotoKeys[it] }.orEmpty()
            state.allPhotos.filter { it.photoKey in keys }
        }
        // A folder source compares each photo's bucketId with sourceId as strings.
        PHOTO_SOURCE_FOLDER -> state.allPhotos.filter { it.bucketId == sourceId }
        // The ids of the place entries that belong to sourceId are matched against photo keys.
        // With the default empty places list, a place source yields no photos.
        PHOTO_SOURCE_PLACE -> places.filter { it.belongsTo(sourceId) }.map { it.id }.toSet().let { keys -> state.allPhotos.filter { it.photoKey in keys } }
        else -> state.allPhotos
    }
    // Sorting comes after filtering and uses the state's sort order, so previous and next follow
    // the same order as the list the user came from.
    return PhotoListRules.sortPhotos(photos, state.sortOrder)
}

/**
 * One photo of its source list, large, with its note; swipe or 上一张/下一张 move through the list
 * and announce the photo as the 切换时播报 settings ask. The bottom menu shows the configured
 * actions in their order, the rest under 更多.
 */
@Composable
internal fun PhotoDetailScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    mode: String,
    sourceKind: String,
    sourceId: String,
    photoKey: String,
) {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // This is keyed on the photoKey argument, so opening the screen for another photo resets it.
    // Swipes inside the screen change only currentKey, and that value survives recreation.
    var currentKey by rememberSaveable(photoKey) { mutableStateOf(photoKey) }
    // The note dialog starts open when the route's mode is "note", which is the mode the list's 备注
    // action navigates with.
    var editingNote by rememberSaveable(photoKey) { mutableStateOf(mode == "note") }
    // This guards against a second save while one is running. It uses plain remember, so it starts
    // false again after recreation.
    var noteSaving by remember { mutableStateOf(false) }
    var noteError by remember { mutableStateOf<String?>(null) }
    var showProperties by rememberSaveable { mutableStateOf(false) }
    var showMore by rememberSaveable { mutableStateOf(false) }
    // The list is recomputed only when the photo data, album membership, sort order or source
    // change.
    val photos = remember(state.allPhotos, state.albumPhotoKeys, state.sortOrder, sourceKind, sourceId) {
        photosOfSource(state, sourceKind, sourceId, viewModel.placeEntries("photo"))
    }
    val keys = photos.map { it.photoKey }
    // When currentKey is no longer in the list, indexOf gives -1 and getOrNull(-1) gives null,
    // which takes the missing-photo branch below.
    val index = keys.indexOf(currentKey)
    val photo = photos.getOrNull(index)
    // Leaving the detail refreshes the lists.
    DisposableEffect(viewModel) { DetailScreenDisposeEffect(viewModel) }
    if (photo == null) {
        // The photo left its list (deleted or removed elsewhere): back to the list once loaded.
        LaunchedEffect(state.loading) { if (!state.loading) navController.popBackStack() }
        // Returning here skips the whole screen, so no toolbar, menu, dialog or announcement
        // effect runs for a photo that is gone.
        return
    }
    // The shown number is 1-based: index 0 is 图片1. The same number feeds the window title and the
    // heading.
    val number = index + 1
    WindowAccessibilityTitle(PageAccessibilityRules.photoDetailPaneTitle(number))
    // previousKey starts equal to currentKey, so the first composition announces nothing; only a
    // later change of key does.
    var previousKey by remember { mutableStateOf(currentKey) }
    LaunchedEffect(currentKey) {
        if (previousKey != currentKey) {
            previousKey = currentKey
            // The text is built from the new photo's index and note, together with the two 切换时播报
            // settings. An empty result means nothing is spoken.
            val announcement = DetailNavigationRules.photoAnnouncement(
                index = index,
                noteText = photo.noteText,
                announceNumber = state.detailPhotoAnnounceNumber,
                announceNote = state.detailPhotoAnnounceNote,
            )
            if (announcement.isNotEmpty()) view.announceForAccessibility(announcement)
        }
    }
    // When the rules return null, currentKey is left unchanged and the same photo stays on screen.
    val showPrevious = { DetailNavigationRules.previousKey(keys, currentKey)?.let { currentKey = it } }
    val showNext = { DetailNavigationRules.nextKey(keys, currentKey)?.let { currentKey = it } }
    val toolbar = listOf(
        DetailToolbarAction("返回", "返回", AccessibleButtonTone.Secondary) { navController.popBackStack() },
        DetailToolbarAction("上一张", "上一张", AccessibleButtonTone.Secondary) { showPrevious() },
        DetailToolbarAction("下一张", "下一张", AccessibleButtonTone.Secondary) { showNext() },
        DetailToolbarAction("手动备注", "手动备注") { editingNote = true },
    )
    // The 移除 action is offered only when shouldShowPhotoRemoveAction accepts this source kind,
    // given the custom-album kind.
    val available = DetailBottomMenuRules.availablePhotoActions(
        inAlbum = DetailNavigationRules.shouldShowPhotoRemoveAction(sourceKind, PHOTO_SOURCE_CUSTOM),
    )
    val settings = state.photoDetailBottomMenuSettings
    val requestShareHandler = LocalRequestShare.current
    val requestDelete = LocalRequestDelete.current
    var removeFromAlbumConfirm by remember { mutableStateOf(false) }
    // The visible bottom row and the 更多 dialog both call this handler, so an action behaves the
    // same wherever the settings place it.
    val onMenuAction: (DetailMenuAction) -> Unit = { action ->
        when (action) {
            DetailMenuAction.Properties -> showProperties = true
            // Share and delete go through composition locals provided above this screen, with this
            // one photo as the whole request.
            DetailMenuAction.Share -> requestShareHandler(ShareRequest(photos = listOf(photo)))
            DetailMenuAction.Remove -> removeFromAlbumConfirm = true
            // The detail goes back to the list once the photo has left it.
            DetailMenuAction.DeleteSource -> requestDelete(photoDeleteCandidate(listOf(photo)))
            DetailMenuAction.PhotoDescribe -> viewModel.startPhotoAi(photo, AiPhotoRules.CAPABILITY_PHOTO_DESCRIBE)
            DetailMenuAction.PhotoOcr -> viewModel.startPhotoAi(photo, AiPhotoRules.CAPABILITY_PHOTO_OCR)
            // Opens the album picker in Add mode with this photo's key only.
            DetailMenuAction.AddTo -> openAlbumPicker(viewModel, navController, AlbumSelectionMode.Add, listOf(photo.photoKey))
        }
    }
    Column(Modifier.fillMaxSize()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            toolbar.forEach { action ->
                AccessibleTextButton(
                    text = action.label,
                    contentDescription = action.contentDescription,
                    tone = action.tone,
                    onClick = action.onClick,
                )
            }
            // key(photo.photoKey) gives the QR button fresh remembered state for each photo, so
            // nothing carries over after a swipe to another photo.
            key(photo.photoKey) { PhotoQrButton(viewModel, photo) }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .pointerInput(keys, currentKey) {
                    // Sums the horizontal movement, in pixels, of one drag and resets at each drag
                    // start.
                    var drag = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            when {
                                // A net drag past 80 px decides the move. For example, -120
                                // (leftward) moves to the next photo and +95 (rightward) to the
                                // previous one, while -60 does nothing.
                                drag < -80f -> showNext()
                                drag > 80f -> showPrevious()
                            }
                        },
                        onHorizontalDrag = { _, amount -> drag += amount },
                    )
                }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The heading doubles as a button: tapping it opens the properties dialog.
            Text(
                text = "图片$number",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .semantics { heading() }
                    .semantics(properties = TitleSemantics("图片$number"))
                    .clickable { showProperties = true },
            )
            // contentDescription is null, so the image gets no spoken label of its own; the
            // heading and the note text carry the information.
            AsyncImage(
                model = photo.contentUri,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().background(EchoTimePalette.thumbnail),
                contentScale = ContentScale.Fit,
            )
            Text(PhotoListRules.displayTime(photo), color = EchoTimePalette.textSecondary)
            // The spoken text prefixes the note with 备注 and uses the accessibility form of the
            // note, which may differ from the displayed preview.
            Text(
                text = NotePreviewRules.displayText(photo.noteText),
                modifier = Modifier.semantics { contentDescription = "备注：${NotePreviewRules.accessibilityText(photo.noteText)}" },
            )
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // visibleActions and moreActions split the available actions according to the
            // settings; 更多 is shown only when the second part is non-empty.
            DetailBottomMenuRules.visibleActions(settings, available).forEach { action ->
                AccessibleTextButton(text = action.label, contentDescription = action.label, onClick = { onMenuAction(action) })
            }
            if (DetailBottomMenuRules.moreActions(settings, available).isNotEmpty()) {
                AccessibleTextButton(text = "更多", contentDescription = "更多", tone = AccessibleButtonTone.Secondary, onClick = { showMore = true })
            }
        }
    }
    if (showMore) {
        AlertDialog(
            onDismissRequest = { showMore = false },
            title = { Text("更多") },
            text = {
                Column {
                    DetailBottomMenuRules.moreActions(settings, available).forEach { action ->
                        TextButton(onClick = {
                            showMore = false
                            onMenuAction(action)
                        }) { Text(action.label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMore = false }) { Text("取消") } },
        )
    }
    // Removal needs the album's numeric id, so the confirm dialog appears only for a custom source
    // whose sourceId parses as a Long.
    val albumId = sourceId.toLongOrNull()
    if (removeFromAlbumConfirm && sourceKind == PHOTO_SOURCE_CUSTOM && albumId != null) {
        RemoveFromGroupDialog("图集", "这张图片", onDismiss = { removeFromAlbumConfirm = false }) {
            removeFromAlbumConfirm = false
            // Once the state no longer lists this photo under the album, the recomputed list lacks
            // it and the missing-photo branch pops back to the list.
            viewModel.removePhotosFromAlbum(albumId, listOf(photo))
        }
    }
    if (showProperties) {
        AlertDialog(
            onDismissRequest = { showProperties = false },
            title = { Text("属性", Modifier.semantics { heading() }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    MediaPropertyRules.photoProperties(photo).forEach { line -> Text("${line.label}：${line.value}") }
                }
            },
            confirmButton = { TextButton(onClick = { showProperties = false }) { Text("关闭") } },
        )
    }
    if (editingNote) {
        NoteQuickEditDialog(
            title = "手动备注",
            initialText = photo.noteText,
            onDismiss = {
                editingNote = false
                noteError = null
            },
            onSave = { text ->
                if (!noteSaving) {
                    // Taps on save are ignored while this flag is set, so a double tap cannot
                    // launch two saves.
                    noteSaving = true
                    scope.launch {
                        try {
                            // append = false replaces the note. refreshState then reloads the
                            // state before the dialog closes, so the page shows the saved note.
                            viewModel.saveNoteDraft(append = false, photo = photo, text = text)
                            viewModel.refreshState()
                            viewModel.postMessage("备注已保存")
                            editingNote = false
                            noteError = null
                        } catch (e: Exception) {
                            // Cancellation is rethrown so that leaving the screen ends the
                            // coroutine instead of showing a save error.
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            // Shows the exception's message in the dialog, or a fixed text when
                            // the message is null. The dialog stays open so the user can retry.
                            noteError = e.message ?: "备注保存失败。"
                        } finally {
                            // This finally block clears the busy flag after success, failure and
                            // cancellation alike.
                            noteSaving = false
                        }
                    }
                }
            },
            append = false,
            busy = noteSaving,
            error = noteError,
        )
    }
}
