/*
 * Shows the phone's photos behind a media-permission check, and provides the shared photo list
 * used both for all photos and for a single source. PhotoListScreen sorts the given photos and
 * filters them through PhotoFilterStates. It then shows either a normal top row (sort toggle, menu
 * and filter bar) or a multi-select row, whose actions depend on the selection size and on whether
 * the list is a custom album. Row rendering is handed to PhotoListItemContent, which receives the
 * selection and remove-confirm states created here. The scroll position is saved per sort order
 * before each toggle and restored when that order returns.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltevik.echotime.data.media.MediaPermissionManager
import com.soltevik.echotime.data.media.PhotoAccessState
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.SortOrder
import com.soltevik.echotime.domain.rules.FeedbackRules
import com.soltevik.echotime.domain.rules.ListScrollRules
import com.soltevik.echotime.domain.rules.MediaPropertyRules
import com.soltevik.echotime.domain.rules.MultiSelectActionRules
import com.soltevik.echotime.domain.rules.MultiSelectModeRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EmptyState
import com.soltevik.echotime.ui.components.PermissionState

/** The media permissions the photo home asks for, by Android version. */
private fun mediaPermissions(): Array<String> = when {
    // On Android 14 and later, the selected-items permission is requested as well, so the user can
    // grant access to chosen items only. Android 13 asks for images and video; older versions ask
    // for the storage read permission.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
    )
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
    )
    else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

/**
 * The 照片 page of the photo home: every photo of the phone, or the permission request while
 * media access is missing.
 */
@Composable
internal fun PhotoHomeScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavHostController) {
    val context = LocalContext.current
    // Read when the screen is first composed, and read again after each permission result.
    var access by remember { mutableStateOf(MediaPermissionManager.imageAccessState(context)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        access = MediaPermissionManager.imageAccessState(context)
        // Only a result the rules accept posts the granted message and reloads the media.
        // Otherwise just the access state is updated.
        if (FeedbackRules.shouldRefreshAfterPermissionResult(access)) {
            viewModel.postMessage(FeedbackRules.PHOTO_PERMISSION_GRANTED_MESSAGE)
            viewModel.refresh()
        }
    }
    // Only Denied shows the request screen; every other access state shows the list.
    if (access == PhotoAccessState.Denied) {
        PermissionState(
            text = "需要访问照片的权限，才能浏览和备注手机中的图片。",
            buttonText = "授权访问照片",
            onClick = { launcher.launch(mediaPermissions()) },
        )
    } else {
        // The whole library uses the same list screen, with both source kind and id set to
        // PHOTO_SOURCE_ALL and no custom album.
        PhotoListScreen(
            state = state,
            viewModel = viewModel,
            navController = navController,
            photos = state.allPhotos,
            sourceKind = PHOTO_SOURCE_ALL,
            sourceId = PHOTO_SOURCE_ALL,
            customAlbumId = null,
        )
    }
}

/**
 * A list of photos with its sort order, multi-select and dialogs; used for all photos and for the
 * photos of one source.
 */
@Composable
internal fun PhotoListScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    photos: List<PhotoItem>,
    sourceKind: String,
    sourceId: String,
    customAlbumId: Long?,
) {
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Selection mode is saveable, while the selected keys below use plain remember.
    val multiSelect = rememberSaveable { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }
    val removeSingleConfirm = remember { mutableStateOf<PhotoItem?>(null) }
    var infoDialog by remember { mutableStateOf<InfoDialogCandidate?>(null) }
    var scrollSnapshots by remember { mutableStateOf(emptyMap<SortOrder, ListScrollSnapshot>()) }
    val customAlbumMode = customAlbumId != null
    val photoFilters = rememberPhotoFilterStates()
    // Keys of every photo in any custom album, flattened into one set; a photo that is in two
    // albums appears once.
    val groupedKeys = remember(state.albumPhotoKeys) { state.albumPhotoKeys.values.flatten().toSet() }
    // The list as shown: sorted, then filtered by day, note keyword and note/album status.
    val sorted = remember(photos, state.sortOrder, groupedKeys, *photoFilters.keys) {
        // The spread filter keys recompute the list whenever the day, the empty-result flag, the
        // keyword, the note status or the album status changes. The keyword draft and mode are not
        // keys, so typing does not filter the list.
        photoFilters.filter(PhotoListRules.sortPhotos(photos, state.sortOrder), groupedKeys)
    }
    val onShowInfoDialog: (String, () -> Unit) -> Unit = { message, afterConfirm ->
        infoDialog = InfoDialogCandidate(message, afterConfirm)
    }
    val requestShareHandler = LocalRequestShare.current
    val onRequestShare: (List<PhotoItem>) -> Unit = { requestShareHandler(ShareRequest(photos = it)) }
    var propertiesPhoto by remember { mutableStateOf<PhotoItem?>(null) }
    val requestDelete = LocalRequestDelete.current
    val onRequestDelete: (List<PhotoItem>) -> Unit = { requestDelete(photoDeleteCandidate(it)) }
    val removeSelectedConfirm = remember { mutableStateOf<List<PhotoItem>?>(null) }
    // Leaving the list refreshes it, so a return finds the files and notes as they are now.
    DisposableEffect(viewModel) { RefreshOnDispose(viewModel) }
    // A sort toggled back restores the place the list had in that order; a new order starts at
    // the top.
    // New photos found on the return to the app are shown from the top, where the setting asks.
    LaunchedEffect(state.foregroundNewMediaEvent) {
        // Scrolls only when the event asks for it and the list has a row to scroll to.
        if (state.foregroundNewMediaEvent?.scrollPhotosToTop == true && sorted.isNotEmpty()) listState.scrollToItem(0)
    }
    LaunchedEffect(state.sortOrder) {
        // With no snapshot yet, the order has not been toggled on this screen, so the list keeps
        // its position.
        if (scrollSnapshots.isEmpty()) return@LaunchedEffect
        val snapshot = scrollSnapshots[state.sortOrder]
        // Example: toggling from order A to B saves A's position; B has no snapshot, so the list
        // goes to the top. Toggling back saves B and finds A's snapshot, returning to that row and
        // offset. A null from restoreIndex leaves the list where it is.
        if (snapshot != null && snapshot.targetSortOrder == state.sortOrder) {
            ListScrollRules.restoreIndex(snapshot.firstVisibleIndex, sorted.size)?.let {
                listState.scrollToItem(it, snapshot.firstVisibleOffset)
            }
        } else if (sorted.isNotEmpty()) {
            listState.scrollToItem(0)
        }
    }
    // Back leaves selection mode only while selection mode is on; otherwise this handler is
    // disabled.
    BackHandler(enabled = MultiSelectModeRules.backAction(multiSelect.value) == MultiSelectModeRules.BackAction.ExitSelectionMode) {
        exitMultiSelect(selectedKeys, haptic, viewModel, multiSelect)
    }
    // Selected photos that left the list leave the selection.
    LaunchedEffect(sorted) {
        val keys = sorted.map { it.photoKey }.toSet()
        // Intersecting drops the keys of photos that were filtered out, removed or deleted. The
        // check avoids writing a new set when every selected key is still present.
        if (!keys.containsAll(selectedKeys.value)) selectedKeys.value = selectedKeys.value.intersect(keys)
    }
    // The row factory is rebuilt on each composition and called as content(this, index) for every
    // row.
    val content = PhotoListItemContent(
        items = sorted,
        speechSettings = state.photoSpeechSettings,
        multiSelectDelegate = multiSelect,
        selectedKeysDelegate = selectedKeys,
        hapticFeedback = haptic,
        view = view,
        coroutineScope = scope,
        viewModel = viewModel,
        onShowInfoDialog = onShowInfoDialog,
        navController = navController,
        sourceKind = sourceKind,
        sourceId = sourceId,
        customAlbumMode = customAlbumMode,
        customAlbumId = customAlbumId,
        onRequestShare = onRequestShare,
        removeSingleConfirmDelegate = removeSingleConfirm,
        onRequestDelete = onRequestDelete,
    )
    val sortToggle = remember(viewModel) { PhotoListSortToggleAction(viewModel) }
    Column(Modifier.fillMaxSize()) {
        if (multiSelect.value) {
            // The selection is taken from the shown list, so actions apply only to visible photos
            // and keep the list's order.
            val selected = sorted.filter { it.photoKey in selectedKeys.value }
            // allSelected is false for an empty list, so the button then reads 全选.
            val allSelected = sorted.isNotEmpty() && selected.size == sorted.size
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(MultiSelectModeRules.selectionSummary(selected.size, "图片"), modifier = Modifier.padding(top = 12.dp))
                val selectAllText = if (allSelected) "取消全选" else "全选"
                AccessibleTextButton(
                    text = selectAllText,
                    contentDescription = selectAllText,
                    tone = AccessibleButtonTone.Secondary,
                    onClick = {
                        if (allSelected) {
                            updateSelection(haptic, selectedKeys, emptySet())
                            viewModel.postMessage(MultiSelectModeRules.cancelSelectAllMessage())
                        } else {
                            // Select-all takes every key of the shown list, that is, after the
                            // filters, not the whole source.
                            updateSelection(haptic, selectedKeys, sorted.map { it.photoKey }.toSet())
                            viewModel.postMessage(MultiSelectModeRules.selectAllMessage(sorted.size, "图片"))
                        }
                    },
                )
                AccessibleTextButton(
                    text = "退出多选",
                    contentDescription = "退出多选",
                    tone = AccessibleButtonTone.Secondary,
                    onClick = { exitMultiSelect(selectedKeys, haptic, viewModel, multiSelect) },
                )
                // Which actions appear depends on the custom-album mode and the selection size;
                // whether each one is enabled depends on the action and the size.
                MultiSelectActionRules.photoActions(customAlbumMode, selected.size).forEach { action ->
                    AccessibleTextButton(
                        text = action,
                        contentDescription = action,
                        enabled = MultiSelectActionRules.actionEnabled(action, selected.size),
                        onClick = {
                            when (action) {
                                "备注" -> validateSinglePhoto(scope, viewModel, onShowInfoDialog, selected.single()) {
                                    // Opens the detail in note mode, which makes that screen start
                                    // with its note dialog open.
                                    navController.navigate(photoRoute("note", sourceKind, sourceId, it.photoKey))
                                }
                                "属性" -> propertiesPhoto = selected.single()
                                "分享" -> validatePhotos(scope, viewModel, onShowInfoDialog, selected, onRequestShare)
                                "添加到", "移动到" -> openAlbumPicker(
                                    viewModel,
                                    navController,
                                    if (customAlbumMode) AlbumSelectionMode.Move else AlbumSelectionMode.Add,
                                    selected.map { it.photoKey },
                                    customAlbumId,
                                )
                                "移除" -> removeSelectedConfirm.value = selected
                                "删除" -> onRequestDelete(selected)
                            }
                        },
                    )
                }
            }
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val sortText = state.sortOrder.displayText()
                AccessibleTextButton(
                    text = sortText,
                    contentDescription = "排序：$sortText",
                    tone = AccessibleButtonTone.Secondary,
                    onClick = {
                        scrollSnapshots = scrollSnapshots + (state.sortOrder to ListScrollSnapshot(
                            firstVisibleIndex = listState.firstVisibleItemIndex,
                            firstVisibleOffset = listState.firstVisibleItemScrollOffset,
                            targetSortOrder = state.sortOrder,
                        ))
                        sortToggle()
                    },
                )
                PhotoListMenu(
                    onBatch = { viewModel.batchRuntime.photoBatch.open(sorted, onlyUnnoted = true) },
                    onBlackPhotos = { viewModel.blackPhotos.open(sorted, "$sourceKind/$sourceId"); navController.navigate("blackPhotos") },
                    onFilter = { photoFilters.dialog.value = "filter" },
                )
                PhotoFilterBar(photoFilters)
            }
        }
        if (sorted.isEmpty()) {
            // The empty text appears only after loading ends, so a list that is still loading
            // shows nothing.
            if (!state.loading) EmptyState(PhotoListRules.emptyImageListText())
        } else {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by photo key, so each row keeps its own state when the list is
                // sorted again or filtered.
                items(
                    count = sorted.size,
                    key = { sorted[it].photoKey },
                    contentType = PhotoListContentType(sorted),
                ) { index -> content(this, index) }
            }
        }
    }
    infoDialog?.let { InfoDialog(it) { infoDialog = null } }
    // The dialogs get the unfiltered source photos, so the day choices count every photo of the
    // source, not only those left by the other filters.
    PhotoFilterDialogs(photoFilters, photos, multiSelect.value)
    // 移除 of one row or of the selection: the photos leave the album, their files stay.
    val removeConfirmPhotos = removeSingleConfirm.value?.let { listOf(it) } ?: removeSelectedConfirm.value
    // Removal applies only in a custom album, where customAlbumId gives the album to remove the
    // photos from.
    if (customAlbumId != null && removeConfirmPhotos != null) {
        val closeRemoveConfirm = { removeSingleConfirm.value = null; removeSelectedConfirm.value = null }
        RemoveFromGroupDialog("图集", "${removeConfirmPhotos.size}张图片", onDismiss = closeRemoveConfirm) {
            closeRemoveConfirm()
            viewModel.removePhotosFromAlbum(customAlbumId, removeConfirmPhotos)
        }
    }
    // This dialog serves the multi-select 属性 action, for the one selected photo.
    propertiesPhoto?.let { photo ->
        MediaPropertiesDialog(MediaPropertyRules.photoProperties(photo)) { propertiesPhoto = null }
    }
}
