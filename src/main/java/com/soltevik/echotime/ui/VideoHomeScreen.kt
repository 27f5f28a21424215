/*
 * Shows the phone's videos once video access is granted, and asks for it while it is denied.
 * VideoHomeScreen reads the access state, requests the permissions that fit the Android version,
 * and hands all videos to VideoListScreen. VideoListScreen sorts the videos and applies every
 * filter at once to get the shown list. It then draws either the multi-select action bar or the
 * filter bar, followed by the list or an empty state. A single string picks which filter dialog is
 * open, and separate state holders drive the properties, remove-confirm and info dialogs.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.DateFilterRules
import com.soltevik.echotime.domain.rules.FeedbackRules
import com.soltevik.echotime.domain.rules.FilterNavigationRules
import com.soltevik.echotime.domain.rules.MediaPropertyRules
import com.soltevik.echotime.domain.rules.MediaStatusFilter
import com.soltevik.echotime.domain.rules.MultiSelectActionRules
import com.soltevik.echotime.domain.rules.MultiSelectModeRules
import com.soltevik.echotime.domain.rules.NoteFilterRules
import com.soltevik.echotime.domain.rules.VideoListRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EmptyState
import com.soltevik.echotime.ui.components.PermissionState

/** The permissions the video home asks for, by Android version. */
private fun videoPermissions(): Array<String> = when {
    // From API 34 the partial-access permission is asked for as well, so the user can grant access
    // to only some videos.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
    )
    // API 33 uses the video-only media permission, and older versions fall back to broad storage
    // read.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
    else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}

/**
 * The 视频 page of the video home: every video of the phone, or the permission request while
 * video access is missing.
 */
@Composable
internal fun VideoHomeScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavHostController) {
    val context = LocalContext.current
    // The access state is read from the system once, when this screen is first composed; after
    // that only the permission result callback below changes it.
    var access by remember { mutableStateOf(MediaPermissionManager.videoAccessState(context)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The callback ignores its result map and asks the system again, so the stored state
        // matches what was actually granted, including partial grants.
        access = MediaPermissionManager.videoAccessState(context)
        // Whether to reload after a permission answer depends only on the new access state, as
        // judged by FeedbackRules.
        if (FeedbackRules.shouldRefreshAfterPermissionResult(access)) viewModel.refreshVideos()
    }
    // Only Denied shows the request. Any other access state shows the list.
    if (access == PhotoAccessState.Denied) {
        PermissionState(
            text = "需要访问视频的权限，才能浏览和备注手机中的视频。",
            buttonText = "授权访问视频",
            onClick = { launcher.launch(videoPermissions()) },
        )
    } else {
        // With a null collectionId, collectionMode is false in the list. The picker then opens in
        // Add mode, and the remove-confirm dialog can never appear.
        VideoListScreen(state, viewModel, navController, state.allVideos, VIDEO_SOURCE_ALL, collectionId = null)
    }
}

/**
 * A list of videos with its filters (day, note keyword, note and collection status), multi-select
 * and dialogs.
 */
@Composable
internal fun VideoListScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    videos: List<VideoItem>,
    sourceId: String,
    collectionId: Long?,
) {
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Multi-select mode survives recreation through rememberSaveable, but selectedKeys uses plain
    // remember. After recreation the screen is still in selection mode with nothing selected.
    val multiSelect = rememberSaveable { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }
    val removeSingleConfirm = remember { mutableStateOf<VideoItem?>(null) }
    val selectedDay = rememberSaveable { mutableStateOf<Long?>(null) }
    // When true, the shown list is empty whatever else is set. This counts as an active date
    // filter.
    val dateEmptyResult = rememberSaveable { mutableStateOf(false) }
    val selectedKeyword = rememberSaveable { mutableStateOf<String?>(null) }
    val keywordDraft = rememberSaveable { mutableStateOf("") }
    val keywordMode = rememberSaveable { mutableStateOf(false) }
    val noteStatus = rememberSaveable { mutableStateOf<String?>(null) }
    val groupStatus = rememberSaveable { mutableStateOf<String?>(null) }
    // Names the open filter dialog: "" for none, or "filter", "day" or "keyword".
    var dialog by remember { mutableStateOf("") }
    var infoDialog by remember { mutableStateOf<InfoDialogCandidate?>(null) }
    val collectionMode = collectionId != null
    // The sort runs again only when the video list or the sort order changes.
    val sorted = remember(videos, state.videoSortOrder) { VideoListRules.sortVideos(videos, state.videoSortOrder) }
    // Merges the keys of every collection, so a video counts as collected if it is in any
    // collection.
    val groupedKeys = remember(state.videoCollectionKeys) { state.videoCollectionKeys.values.flatten().toSet() }
    // Every filter is combined with AND. Example: a chosen day plus the keyword 猫 keep only videos
    // shown on that day whose note matches 猫. Status values that are null go in as "".
    val shown = remember(sorted, selectedDay.value, dateEmptyResult.value, selectedKeyword.value, noteStatus.value, groupStatus.value, groupedKeys) {
        if (dateEmptyResult.value) emptyList() else sorted.filter { video ->
            DateFilterRules.matchesSelectedDay(VideoListRules.displayTimeMillis(video), selectedDay.value) &&
                selectedKeyword.value.let { it == null || NoteFilterRules.matchesKeyword(video.noteText, it) } &&
                MediaStatusFilter.matches(video.noteText, video.videoKey in groupedKeys, noteStatus.value.orEmpty(), groupStatus.value.orEmpty())
        }
    }
    // The keyword takes priority over the date when both are set. Back then runs clearFilters,
    // which drops the day as well.
    val activeFilter = when {
        selectedKeyword.value != null -> FilterNavigationRules.ActiveFilter.Keyword
        selectedDay.value != null || dateEmptyResult.value -> FilterNavigationRules.ActiveFilter.Date
        else -> FilterNavigationRules.ActiveFilter.None
    }
    val statusLabels = MediaStatusFilter.labels(noteStatus.value.orEmpty(), groupStatus.value.orEmpty(), video = true)
    // Created once and holds the same state objects. It clears day and keyword but leaves
    // noteStatus and groupStatus, unlike the 清除筛选 button.
    val clearFilters = remember { VideoHomeClearFiltersAction(selectedDay, dateEmptyResult, selectedKeyword, keywordDraft, keywordMode) }
    val onShowInfoDialog: (String, () -> Unit) -> Unit = { message, afterConfirm ->
        infoDialog = InfoDialogCandidate(message, afterConfirm)
    }
    val requestShareHandler = LocalRequestShare.current
    // Sharing one row wraps its video in a one-item list.
    val onRequestShare: (VideoItem) -> Unit = { requestShareHandler(ShareRequest(videos = listOf(it))) }
    var propertiesVideo by remember { mutableStateOf<VideoItem?>(null) }
    val requestVideoDelete = LocalRequestVideoDelete.current
    val onRequestDelete: (VideoItem) -> Unit = { requestVideoDelete(videoDeleteCandidate(listOf(it))) }
    val removeSelectedConfirm = remember { mutableStateOf<List<VideoItem>?>(null) }
    // Leaving the list refreshes it, so a return finds the files and notes as they are now.
    DisposableEffect(viewModel) { VideoRefreshOnDispose(viewModel) }
    // While selecting, back leaves selection mode. The filter handler below is disabled in that
    // mode, so only one handler acts.
    BackHandler(enabled = MultiSelectModeRules.backAction(multiSelect.value) == MultiSelectModeRules.BackAction.ExitSelectionMode) {
        exitMultiSelect(selectedKeys, haptic, viewModel, multiSelect)
    }
    // Back from a keyword result clears it; back from a day result reopens the day choice.
    BackHandler(enabled = !multiSelect.value && FilterNavigationRules.backAction(activeFilter) != FilterNavigationRules.BackAction.Default) {
        // The handler is enabled only when backAction is not Default, so only the date and keyword
        // cases reach here.
        when (FilterNavigationRules.backAction(activeFilter)) {
            FilterNavigationRules.BackAction.OpenDateFilter -> dialog = "day"
            else -> clearFilters()
        }
    }
    // New videos found on the return to the app are shown from the top, where the setting asks.
    LaunchedEffect(state.foregroundNewMediaEvent) {
        // The effect runs again for each new event object. The scroll is skipped when nothing is
        // shown.
        if (state.foregroundNewMediaEvent?.scrollVideosToTop == true && shown.isNotEmpty()) listState.scrollToItem(0)
    }
    // Selected videos that left the list leave the selection.
    LaunchedEffect(shown) {
        // Example: the selection {a, b} with shown keys {a, c} becomes {a}. The state is written
        // only when some selected key is gone, so a list that still holds every selected video
        // causes no write.
        val keys = shown.map { it.videoKey }.toSet()
        if (!keys.containsAll(selectedKeys.value)) selectedKeys.value = selectedKeys.value.intersect(keys)
    }
    // Builds the per-row content that the LazyColumn below calls for each index.
    val content = VideoListItemContent(
        shown, state.videoSpeechSettings, multiSelect, selectedKeys, haptic, view, scope, viewModel, onShowInfoDialog,
        navController, sourceId, collectionMode, collectionId, onRequestShare, removeSingleConfirm, onRequestDelete,
    )
    Column(Modifier.fillMaxSize()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (multiSelect.value) {
                // The selection count comes from the shown list, so keys outside it are never
                // counted.
                val selected = shown.filter { it.videoKey in selectedKeys.value }
                // An empty list is never all-selected, so the button reads 全选 there.
                val allSelected = shown.isNotEmpty() && selected.size == shown.size
                Text(MultiSelectModeRules.selectionSummary(selected.size, "视频"), modifier = Modifier.padding(top = 12.dp))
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
                            updateSelection(haptic, selectedKeys, shown.map { it.videoKey }.toSet())
                            viewModel.postMessage(MultiSelectModeRules.selectAllMessage(shown.size, "视频"))
                        }
                    },
                )
                AccessibleTextButton(
                    text = "退出多选",
                    contentDescription = "退出多选",
                    tone = AccessibleButtonTone.Secondary,
                    onClick = { exitMultiSelect(selectedKeys, haptic, viewModel, multiSelect) },
                )
                // The actions depend on the mode and the count, and each is enabled by
                // actionEnabled. 备注 and 属性 use selected.single(), which needs exactly one selected
                // video.
                MultiSelectActionRules.videoActions(collectionMode, selected.size).forEach { action ->
                    AccessibleTextButton(
                        text = action,
                        contentDescription = action,
                        enabled = MultiSelectActionRules.actionEnabled(action, selected.size),
                        onClick = {
                            when (action) {
                                "备注" -> validateSingleVideo(scope, viewModel, onShowInfoDialog, selected.single()) {
                                    // The route uses the key of the video passed back by
                                    // validateSingleVideo.
                                    navController.navigate(videoRoute(sourceId, it.videoKey, "note"))
                                }
                                "属性" -> propertiesVideo = selected.single()
                                "分享" -> validateVideos(scope, viewModel, onShowInfoDialog, selected) { requestShareHandler(ShareRequest(videos = it)) }
                                "添加到", "移动到" -> openVideoCollectionPicker(
                                    viewModel,
                                    navController,
                                    if (collectionMode) VideoCollectionSelectionMode.Move else VideoCollectionSelectionMode.Add,
                                    selected.map { it.videoKey },
                                    collectionId,
                                )
                                "移除" -> removeSelectedConfirm.value = selected
                                "删除" -> requestVideoDelete(videoDeleteCandidate(selected))
                            }
                        },
                    )
                }
            } else {
                // FilterNavigationRules decides whether the filter button shows, given the mode.
                if (FilterNavigationRules.shouldShowFilterButton(multiSelect.value)) {
                    AccessibleTextButton(text = "筛选", contentDescription = "筛选", tone = AccessibleButtonTone.Secondary, onClick = { dialog = "filter" })
                }
                // The status line appears when a date or keyword filter is active or any status
                // label exists.
                if (activeFilter != FilterNavigationRules.ActiveFilter.None || statusLabels.isNotEmpty()) {
                    // The date part is the chosen day's label. Without a day, the label for a null
                    // day is used only when dateEmptyResult is set. All parts are joined with "，".
                    val status = listOfNotNull(
                        selectedDay.value?.let { DateFilterRules.filterLabel(it) } ?: DateFilterRules.filterLabel(null).takeIf { dateEmptyResult.value },
                        selectedKeyword.value?.let { "备注关键字：$it" },
                    ) + statusLabels
                    Text(status.joinToString("，"), modifier = Modifier.padding(top = 12.dp))
                    AccessibleTextButton(
                        text = "清除筛选",
                        contentDescription = "清除筛选，" + FilterNavigationRules.clearFilterButtonDetail(FilterNavigationRules.MaterialType.Video),
                        tone = AccessibleButtonTone.Secondary,
                        onClick = { clearVideoFilters(selectedDay, dateEmptyResult, selectedKeyword, keywordDraft, keywordMode, noteStatus, groupStatus) },
                    )
                }
            }
        }
        // While loading, an empty list shows nothing instead of the empty-state text.
        if (shown.isEmpty()) {
            if (!state.videoLoading) EmptyState(VideoListRules.emptyVideoListText())
        } else {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                // Rows are keyed by videoKey, so each row keeps its state when the order changes.
                // The keys must be unique within shown.
                items(
                    count = shown.size,
                    key = VideoListItemKeyFunction({ _, video -> video.videoKey }, shown),
                    contentType = VideoListItemTypeFunction(shown),
                ) { index -> content(this, index) }
            }
        }
    }
    when (dialog) {
        "filter" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = { Text("筛选") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Switching the dialog string swaps the filter dialog straight for the day
                    // dialog. The keyword button also turns keywordMode on first.
                    TextButton(onClick = { dialog = "day" }) { Text("按时间筛选") }
                    TextButton(onClick = { keywordMode.value = true; dialog = "keyword" }) { Text("按备注关键字筛选") }
                    // Each status offers "empty" and "saved". Choosing one replaces the earlier
                    // value for that status and closes the dialog.
                    listOf("empty", "saved").forEach { value ->
                        val label = MediaStatusFilter.labels(value, "", video = true).single()
                        TextButton(onClick = { noteStatus.value = value; dialog = "" }) { Text(label) }
                    }
                    listOf("empty", "saved").forEach { value ->
                        val label = MediaStatusFilter.labels("", value, video = true).single()
                        TextButton(onClick = { groupStatus.value = value; dialog = "" }) { Text(label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { dialog = "" }) { Text("取消") } },
        )
        "day" -> DayFilterDialog(
            selectedDay, dateEmptyResult, sorted.map { VideoListRules.displayTimeMillis(it) }, DateFilterRules.MaterialType.Video,
        ) { dialog = "" }
        "keyword" -> AlertDialog(
            onDismissRequest = { keywordMode.value = false; dialog = "" },
            title = { Text("按备注关键字筛选") },
            text = {
                OutlinedTextField(
                    value = keywordDraft.value,
                    onValueChange = { keywordDraft.value = it },
                    label = { Text("备注关键字") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    selectedKeyword.value = keywordDraft.value.trim().takeIf { it.isNotEmpty() }
                    keywordMode.value = false
                    dialog = ""
                }) { Text("筛选") }
            },
            dismissButton = { TextButton(onClick = { keywordMode.value = false; dialog = "" }) { Text("取消") } },
        )
    }
    // The properties dialog stays open until its dismiss callback clears propertiesVideo.
    propertiesVideo?.let { video ->
        MediaPropertiesDialog(MediaPropertyRules.videoProperties(video)) { propertiesVideo = null }
    }
    // 移除 of one row or of the selection: the videos leave the collection, their files stay.
    val removeConfirmVideos = removeSingleConfirm.value?.let { listOf(it) } ?: removeSelectedConfirm.value
    // The confirm dialog is shown only for a list that belongs to a collection.
    if (collectionId != null && removeConfirmVideos != null) {
        // Both holders are cleared, so one close works whichever of them opened the dialog.
        val closeRemoveConfirm = { removeSingleConfirm.value = null; removeSelectedConfirm.value = null }
        RemoveFromGroupDialog("影集", "${removeConfirmVideos.size}个视频", onDismiss = closeRemoveConfirm) {
            // The dialog closes before the removal starts.
            closeRemoveConfirm()
            viewModel.removeVideosFromCollection(collectionId, removeConfirmVideos)
        }
    }
    // Shows messages sent through onShowInfoDialog during validation, and clears itself on
    // confirm.
    infoDialog?.let { InfoDialog(it) { infoDialog = null } }
}
