/*
 * Builds two screens reached from 我的: a manager for the packages that SharePackageRepository
 * lists, and a picker that sends photos and videos to a package share. The manager keeps its list,
 * loading flag, multi-select flag, selected ids and its rename, delete and action targets in
 * remembered state. It reloads through refreshArchivePackages on every resume and hands the same
 * state objects to the rename and delete actions so they can reload too, and each non-null or
 * non-empty target opens its own dialog. The picker keeps separate photo and video key sets across
 * its two tabs and passes the items still in the UI state to startPackage, which validates them in
 * a coroutine before the share starts.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.soltevik.echotime.data.share.ArchivePackageFile
import com.soltevik.echotime.data.share.SharePackageRepository
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.MediaPropertyRules
import com.soltevik.echotime.domain.rules.MultiSelectModeRules
import com.soltevik.echotime.domain.rules.TextInputRules
import com.soltevik.echotime.domain.rules.UiCopyRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.components.HeaderRow
import com.soltevik.echotime.ui.theme.EchoTimePalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Used as the material word in the selection summary and the select-all message.
 */
private const val ARCHIVE_MATERIAL_NAME = "压缩包"
/**
 * Serves as both the visible text and the spoken description of the create button, and as the
 * picker's header and window title.
 */
private const val CREATE_ARCHIVE_PACKAGE_TITLE = "新建压缩包"

/** 我的: the entry to 压缩包管理. */
@Composable
internal fun MineArchivePackagesEntry(onOpen: () -> Unit) {
    // The same label is also the manager screen's title, so the entry and the screen it opens read
    // the same words.
    val label = UiCopyRules.minePackagesEntryLabel()
    AccessibleTextButton(
        text = label,
        contentDescription = label,
        onClick = onOpen,
        tone = AccessibleButtonTone.Secondary,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The package manager and, from it, the screen that makes a package from picked photos and videos. */
internal fun NavGraphBuilder.archivePackageRoutes(
    navController: NavHostController,
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    onStartPackageShare: (ShareRequest) -> Unit,
) {
    composable(ARCHIVE_PACKAGES_ROUTE) {
        // The manager builds its own repository and collects the view model state itself, so the
        // route passes it no UI state.
        ArchivePackageManagerScreen(viewModel, navController)
    }
    composable(CREATE_ARCHIVE_PACKAGE_ROUTE) {
        // The picker receives the state snapshot from the graph and recomposes with it; its
        // selection lives only inside the screen.
        CreateArchivePackageScreen(state, viewModel, navController, onStartPackageShare)
    }
}

/** Reloads the packages; selected ids that are gone leave the selection, and an empty one ends multi-select. */
internal fun refreshArchivePackages(
    scope: CoroutineScope,
    repository: SharePackageRepository,
    viewModel: EchoTimeViewModel,
    loading: MutableState<Boolean>,
    uiState: State<EchoTimeUiState>,
    packages: MutableState<List<ArchivePackageFile>>,
    selectedIds: MutableState<Set<String>>,
    multiSelect: MutableState<Boolean>,
) {
    // The loading flag is set and cleared inside the coroutine, so the empty-list text stays
    // hidden for the whole read.
    scope.launch {
        loading.value = true
        runCatching { repository.listArchivePackages() }
            .onSuccess { files ->
                packages.value = files
                // Keeps only ids that still exist, e.g. selected {a, b} and files now {b, c} leave
                // {b}.
                selectedIds.value = selectedIds.value intersect files.map { it.id }.toSet()
                // Runs whether or not multi-select was on; when it was off, setting it false
                // changes nothing.
                if (selectedIds.value.isEmpty()) multiSelect.value = false
            }
            .onFailure { viewModel.postMessage("读取压缩包失败，请稍后重试。") }
        // Reached after both success and failure, so a failed read does not leave the screen
        // marked as loading.
        loading.value = false
    }
}

/** A long press starts multi-select with this package selected. */
internal fun archivePackageManagerEnterMultiSelect(
    hapticFeedback: HapticFeedback,
    viewModel: EchoTimeViewModel,
    multiSelect: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    file: ArchivePackageFile,
) {
    enterMultiSelect(hapticFeedback, viewModel, multiSelect, selectedIds, file.id)
}

/** In multi-select a tap flips this package's selection. */
internal fun archivePackageManagerToggleSelection(
    hapticFeedback: HapticFeedback,
    view: View,
    selectedIds: MutableState<Set<String>>,
    file: ArchivePackageFile,
) {
    // Computed before the update, so the spoken announcement matches the new state: an unselected
    // package becomes selected and the reverse.
    val select = file.id !in selectedIds.value
    updateSelection(hapticFeedback, selectedIds, if (select) selectedIds.value + file.id else selectedIds.value - file.id)
    view.announceForAccessibility(MultiSelectModeRules.selectionToggleAnnouncement(select))
}

/** One package: name, size and time; in multi-select the label starts with the selection state. */
@Composable
internal fun ArchivePackageRow(
    index: Int,
    file: ArchivePackageFile,
    multiSelect: Boolean,
    selected: Boolean,
    customActions: List<CustomAccessibilityAction>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Size and time are computed once and reused for both the spoken label and the visible second
    // line.
    val sizeText = MediaPropertyRules.fileSizeText(file.sizeBytes)
    // Formats the modified time as year-month-day hour:minute, using the device's default locale
    // and time zone.
    val timeText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(file.lastModifiedMillis))
    // Outside multi-select the selection part is null and dropped, so the label starts at the
    // index, e.g. "压缩包3，name.zip，size，time".
    val label = listOfNotNull(
        if (multiSelect) MultiSelectModeRules.selectionToggleAnnouncement(selected) else null,
        "压缩包$index",
        file.name,
        sizeText,
        timeText,
    ).joinToString("，")
    // The row is shown as selected only in multi-select, so a stale selected flag outside that
    // mode has no visual effect.
    EchoInteractiveRow(
        contentDescription = label,
        selected = multiSelect && selected,
        accessibilityActions = customActions,
        onClick = onClick,
        onLongClick = onLongClick,
    ) {
        // Clearing the semantics of the texts leaves the row's single description as the only
        // thing a screen reader hears.
        Column(
            modifier = Modifier.weight(1f).clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(file.name, style = MaterialTheme.typography.titleMedium, color = EchoTimePalette.textPrimary)
            Text("$sizeText · $timeText", color = EchoTimePalette.textSecondary)
        }
    }
}

/** 压缩包管理: the packages in EchoTime/Packages, to share, rename or delete, one by one or several at once. */
@Composable
private fun ArchivePackageManagerScreen(viewModel: EchoTimeViewModel, navController: NavHostController) {
    val title = UiCopyRules.minePackagesEntryLabel()
    val context = LocalContext.current
    val view = LocalView.current
    val hapticFeedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val uiState = viewModel.state.collectAsState()
    // Keyed on the context, so the repository is rebuilt only when the context changes, not on
    // each recomposition.
    val repository = remember(context) { SharePackageRepository(context) }
    val packages = remember { mutableStateOf<List<ArchivePackageFile>>(emptyList()) }
    // Starts as true so the empty-list text does not flash before the first load.
    val loading = remember { mutableStateOf(true) }
    val multiSelect = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val renameTarget = remember { mutableStateOf<ArchivePackageFile?>(null) }
    val deleteTargets = remember { mutableStateOf<List<ArchivePackageFile>>(emptyList()) }
    val actionTarget = remember { mutableStateOf<ArchivePackageFile?>(null) }
    // Bundles every piece of state the reload touches, so resume and the rename and delete actions
    // all reload the same way.
    val refresh = { refreshArchivePackages(scope, repository, viewModel, loading, uiState, packages, selectedIds, multiSelect) }
    // Reloads on each resume, including the first display and the return from the create screen,
    // so a new package shows up.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh() }
    // Enabled only in multi-select, so back leaves multi-select first and pops the screen only on
    // a later back press.
    BackHandler(enabled = multiSelect.value) {
        exitMultiSelect(selectedIds, hapticFeedback, viewModel, multiSelect)
    }
    WindowAccessibilityTitle(title)
    Column(Modifier.fillMaxSize()) {
        HeaderRow(title) { TextButton(onClick = { navController.popBackStack() }) { Text("返回") } }
        if (multiSelect.value) {
            // Built from the current list rather than the id set, so ids without a package never
            // reach share or delete and the order follows the list.
            val selected = packages.value.filter { it.id in selectedIds.value }
            Text(
                MultiSelectModeRules.selectionSummary(selected.size, ARCHIVE_MATERIAL_NAME),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 全选 toggles: with three packages and two selected it selects all three; pressed
                // again it clears them. On an empty list both sets are empty, so it takes the
                // clearing branch.
                TextButton(onClick = {
                    val all = packages.value.map { it.id }.toSet()
                    if (selectedIds.value == all) {
                        updateSelection(hapticFeedback, selectedIds, emptySet())
                        viewModel.postMessage(MultiSelectModeRules.cancelSelectAllMessage())
                    } else {
                        updateSelection(hapticFeedback, selectedIds, all)
                        viewModel.postMessage(MultiSelectModeRules.selectAllMessage(all.size, ARCHIVE_MATERIAL_NAME))
                    }
                }) { Text("全选") }
                TextButton(onClick = { archivePackageManagerScreenShareFiles(context, viewModel, selected) }, enabled = selected.isNotEmpty()) { Text("分享") }
                // Setting the targets opens the confirmation dialog further down; nothing is
                // deleted here.
                TextButton(onClick = { deleteTargets.value = selected }, enabled = selected.isNotEmpty()) { Text("删除") }
                TextButton(onClick = { exitMultiSelect(selectedIds, hapticFeedback, viewModel, multiSelect) }) { Text("取消") }
            }
        } else {
            AccessibleTextButton(
                text = CREATE_ARCHIVE_PACKAGE_TITLE,
                contentDescription = CREATE_ARCHIVE_PACKAGE_TITLE,
                onClick = { navController.navigate(CREATE_ARCHIVE_PACKAGE_ROUTE) },
                tone = AccessibleButtonTone.Secondary,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
        }
        val items = packages.value
        // The empty text needs both an empty list and a finished load.
        if (items.isEmpty() && !loading.value) {
            Text("暂无压缩包。", Modifier.padding(16.dp))
        }
        // Row content is built once per composition with all the state it may change, and the lazy
        // list only calls it by index.
        val row = archivePackageItemContent(
            items, context, viewModel, hapticFeedback, view, multiSelect, selectedIds, renameTarget, deleteTargets, actionTarget,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // The key lambda maps each package to its id, so rows keep their identity when a
            // reload reorders or removes packages.
            items(
                count = items.size,
                key = ArchivePackageKeyProvider({ _, file -> file.id }, items),
                contentType = ArchivePackageContentType(items),
            ) { index -> row(index) }
        }
    }
    actionTarget.value?.let { file ->
        AlertDialog(
            onDismissRequest = { actionTarget.value = null },
            title = { Text(file.name) },
            text = {
                Column {
                    // Each choice clears the action target before running its action, so the menu
                    // closes before a rename or delete dialog opens.
                    TextButton(onClick = { actionTarget.value = null; ArchivePackageShareAction(file, context, viewModel)() }) { Text("分享") }
                    TextButton(onClick = { actionTarget.value = null; ArchivePackageRenameAction(file, renameTarget)() }) { Text("重命名") }
                    TextButton(onClick = { actionTarget.value = null; ArchivePackageDeleteAction(file, deleteTargets)() }) { Text("删除") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { actionTarget.value = null }) { Text("取消") } },
        )
    }
    renameTarget.value?.let { file ->
        val name = remember(file) { mutableStateOf(file.name.removeSuffix(".zip")) }
        val focusRequester = remember { FocusRequester() }
        // Focus is requested once per file, and only when the rule allows auto-focus.
        if (TextInputRules.shouldAutoFocusArchivePackageRename()) {
            LaunchedEffect(file) { focusRequester.requestFocus() }
        }
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("重命名压缩包") },
            text = {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(TextInputRules.archivePackageNamePrompt()) },
                    singleLine = true,
                    trailingIcon = if (TextInputRules.shouldShowArchivePackageRenameClearButton() && name.value.isNotEmpty()) {
                        { TextButton(onClick = { name.value = "" }) { Text("清除") } }
                    } else {
                        // Without a clear button the field has no trailing icon at all.
                        null
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Receives the rename target and the reload state, so it can close the
                        // dialog and refresh the list with the screen's own scope.
                        RenameArchivePackageAction(
                            repository, file, name.value, viewModel, renameTarget, scope, loading, uiState, packages, selectedIds, multiSelect,
                        )()
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameTarget.value = null }) { Text("取消") } },
        )
    }
    // An empty list shows no dialog; the captured targets keep the list for the deletion even
    // after the state is cleared.
    deleteTargets.value.takeIf { it.isNotEmpty() }?.let { targets ->
        AlertDialog(
            onDismissRequest = { deleteTargets.value = emptyList() },
            title = { Text("删除压缩包") },
            text = { Text("确定删除${targets.size}个压缩包吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTargets.value = emptyList()
                    scope.launch {
                        DeleteArchivePackagesAction(
                            repository, targets, viewModel, selectedIds, multiSelect, scope, loading, uiState, packages,
                        )()
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTargets.value = emptyList() }) { Text("取消") } },
        )
    }
}

/**
 * Starts a package of the picked photos and videos; ones whose files are gone are left out and
 * reported, and the selection is cleared once the package share begins.
 */
internal fun startPackage(
    selectedCount: Int,
    viewModel: EchoTimeViewModel,
    scope: CoroutineScope,
    selectedPhotos: List<PhotoItem>,
    selectedVideos: List<VideoItem>,
    onStartPackageShare: (ShareRequest) -> Unit,
    selectedPhotoKeys: MutableState<Set<String>>,
    selectedVideoKeys: MutableState<Set<String>>,
) {
    // Returns before any coroutine is launched, so an empty pick only posts the hint.
    if (selectedCount == 0) {
        viewModel.postMessage("请先选择要打包的图片或视频。")
        return
    }
    scope.launch {
        // Both checks run in the launched coroutine; their available lists, not the picked ones,
        // are what gets packaged.
        val photos = viewModel.validatePhotosForOperation(selectedPhotos)
        val videos = viewModel.validateVideosForOperation(selectedVideos)
        // Each helper gets the picked and available counts, e.g. 5 photos picked and 3 available;
        // the non-null messages are joined into one post, and none means nothing is posted.
        listOfNotNull(
            invalidPhotoMessage(selectedPhotos.size, photos.available.size),
            invalidVideoMessage(selectedVideos.size, videos.available.size),
        ).takeIf { it.isNotEmpty() }?.let { viewModel.postMessage(it.joinToString("")) }
        // When nothing is left the selection is kept, so the user can change the pick.
        if (photos.available.isEmpty() && videos.available.isEmpty()) return@launch
        // Both key sets are cleared before the share is handed over, and only when there is
        // something to package.
        selectedPhotoKeys.value = emptySet()
        selectedVideoKeys.value = emptySet()
        onStartPackageShare(ShareRequest(photos = photos.available, videos = videos.available))
    }
}

/** 新建压缩包: photos and videos picked across the 照片/视频 tabs go into one package. */
@Composable
private fun CreateArchivePackageScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    onStartPackageShare: (ShareRequest) -> Unit,
) {
    val view = LocalView.current
    val hapticFeedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(CreateArchivePackageTab.Photos) }
    val selectedPhotoKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedVideoKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Keys whose items left the state drop out of the list and the count while staying in the set.
    val selectedPhotos = state.allPhotos.filter { it.photoKey in selectedPhotoKeys.value }
    val selectedVideos = state.allVideos.filter { it.videoKey in selectedVideoKeys.value }
    val selectedCount = selectedPhotos.size + selectedVideos.size
    WindowAccessibilityTitle(CREATE_ARCHIVE_PACKAGE_TITLE)
    Column(Modifier.fillMaxSize()) {
        HeaderRow(CREATE_ARCHIVE_PACKAGE_TITLE) { TextButton(onClick = { navController.popBackStack() }) { Text("返回") } }
        Text(
            MultiSelectModeRules.mixedMaterialSelectionSummary(selectedPhotos.size, selectedVideos.size),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // The action is rebuilt on each recomposition, so a tap uses the lists and count of the
        // latest composition.
        AccessibleTextButton(
            text = "开始打包",
            contentDescription = "开始打包",
            onClick = StartPackageAction(
                selectedCount, viewModel, scope, selectedPhotos, selectedVideos, onStartPackageShare, selectedPhotoKeys, selectedVideoKeys,
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        // The selected index is the enum ordinal, so the tab order must match the declared
        // entries.
        PrimaryTabRow(selectedTabIndex = tab.value.ordinal) {
            CreateArchivePackageTab.entries.forEach { entry ->
                Tab(selected = tab.value == entry, onClick = { tab.value = entry }, text = { Text(entry.label) })
            }
        }
        when (tab.value) {
            CreateArchivePackageTab.Photos -> {
                // Typed as a list of Any, so the key lambda casts each item back to a photo to
                // read its key.
                val photos: List<Any> = state.allPhotos
                val content = PhotoItemsContent(photos, state, selectedPhotoKeys, hapticFeedback, view)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        count = photos.size,
                        key = PhotoItemsKey({ _, item -> (item as PhotoItem).photoKey }, photos),
                        contentType = PhotoItemsContentType(photos),
                    ) { index -> with(content) { invoke(index) } }
                }
            }
            CreateArchivePackageTab.Videos -> {
                // As with photos, the key lambda casts each item back to a video; each tab writes
                // only its own key set.
                val videos: List<Any> = state.allVideos
                val content = VideoItemsContent(videos, state, selectedVideoKeys, hapticFeedback, view)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        count = videos.size,
                        key = VideoItemsKey({ _, item -> (item as VideoItem).videoKey }, videos),
                        contentType = VideoItemsContentType(videos),
                    ) { index -> with(content) { invoke(index) } }
                }
            }
        }
    }
}
