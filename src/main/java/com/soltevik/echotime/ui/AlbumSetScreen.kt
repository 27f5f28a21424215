package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.soltevik.echotime.data.repository.CreateAlbumResult
import com.soltevik.echotime.domain.model.AlbumWithCount
import com.soltevik.echotime.domain.rules.AlbumRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.HeaderRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The 图集 page of the photo home: the custom albums in the chosen order, then the system folders.
 * A tap opens an album or folder as a photo list; a long press opens the album's menu.
 * onRequestDelete takes the candidate to the photo delete flow, onRequestPackageShare the photos
 * to the package share.
 */
@Composable
internal fun AlbumSetScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    onRequestDelete: (DeleteCandidate) -> Unit = LocalRequestDelete.current,
    onRequestPackageShare: (ShareRequest) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val albumMenu = remember { mutableStateOf<AlbumWithCount?>(null) }
    val renameAlbum = remember { mutableStateOf<AlbumWithCount?>(null) }
    val removeAlbumConfirm = remember { mutableStateOf<AlbumWithCount?>(null) }
    var creating by remember { mutableStateOf(false) }
    var infoDialog by remember { mutableStateOf<InfoDialogCandidate?>(null) }
    val onShowInfoDialog: (String, () -> Unit) -> Unit = { message, afterConfirm ->
        infoDialog = InfoDialogCandidate(message, afterConfirm)
    }
    val albums = remember(state.customAlbums, state.gallerySortOrder) {
        AlbumRules.sortGalleries(state.customAlbums, state.gallerySortOrder)
    }
    val folders = state.systemFolders
    val albumRow = AlbumSetRowContent(
        items = albums,
        navController = navController,
        albumMenuState = albumMenu,
        viewModel = viewModel,
        onShowInfoDialog = { _, message -> onShowInfoDialog(message) {} },
        scope = scope,
        onRequestPackageShare = { requestAlbumPackageShare(viewModel, onShowInfoDialog, scope, onRequestPackageShare, it) },
        onRequestDelete = { requestDeleteAlbumFiles(viewModel, it, onRequestDelete) },
        removeAlbumConfirmState = removeAlbumConfirm,
    )
    val folderRow = SystemFolderRowContent(folders, navController)
    val sortToggle = remember(viewModel) { AlbumSetToggleSortOrder(viewModel) }
    val listState = rememberLazyListState()
    // A new order starts at the top, not at the row that was first before.
    LaunchedEffect(state.gallerySortOrder) { listState.scrollToItem(0) }
    Column(Modifier.fillMaxSize()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val sortText = state.gallerySortOrder.displayText()
            AccessibleTextButton(
                text = sortText,
                contentDescription = "排序：$sortText",
                tone = AccessibleButtonTone.Secondary,
                onClick = sortToggle,
            )
            AccessibleTextButton(text = "新建图集", contentDescription = "新建图集", onClick = { creating = true })
        }
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            if (albums.isEmpty()) {
                item(content = ComposableSingletonsEchoTimeAppKt.emptyAlbumsItem)
            } else {
                items(
                    count = albums.size,
                    key = AlbumSetItemKey({ _, album -> "album:${(album as AlbumWithCount).album.albumId}" }, albums),
                    contentType = AlbumSetContentType(albums),
                ) { index -> albumRow(this, index) }
            }
            if (folders.isNotEmpty()) {
                item {
                    Text(
                        "系统文件夹",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).semantics { heading() },
                    )
                }
                items(
                    count = folders.size,
                    key = FolderItemsKey({ _, folder -> "folder:${folder.bucketId}" }, folders),
                    contentType = FolderItemsContentType(folders),
                ) { index -> folderRow(this, index) }
            }
        }
    }
    albumMenu.value?.let { album ->
        AlbumMenuDialog(album, albumMenu, navController, viewModel, onShowInfoDialog, scope, onRequestPackageShare, onRequestDelete, renameAlbum, removeAlbumConfirm)
    }
    renameAlbum.value?.let { album ->
        RenameGroupDialog(
            kind = "图集",
            initialName = album.album.albumName,
            onDismiss = { renameAlbum.value = null },
            onSave = { name -> viewModel.renameAlbum(album.album.albumId, name) },
            onSaved = {
                renameAlbum.value = null
                viewModel.postMessage("已重命名图集。")
            },
        )
    }
    removeAlbumConfirm.value?.let { album ->
        RemoveGroupDialog("图集", album.album.albumName, "图片", onDismiss = { removeAlbumConfirm.value = null }) {
            removeAlbumConfirm.value = null
            viewModel.removeAlbum(album)
        }
    }
    if (creating) {
        CreateAlbumDialog(viewModel, scope, onDone = { creating = false })
    }
    infoDialog?.let { InfoDialog(it) { infoDialog = null } }
}

/** The long-press menu of an album; each entry closes the menu first. */
@Composable
private fun AlbumMenuDialog(
    album: AlbumWithCount,
    albumMenu: MutableState<AlbumWithCount?>,
    navController: NavHostController,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    scope: CoroutineScope,
    onRequestPackageShare: (ShareRequest) -> Unit,
    onRequestDelete: (DeleteCandidate) -> Unit,
    renameAlbum: MutableState<AlbumWithCount?>,
    removeAlbumConfirm: MutableState<AlbumWithCount?>,
) {
    val entries = listOf(
        "打开图集" to AlbumSetOpenCustomAlbumAgain(navController, album),
        "打包分享" to AlbumSetRequestPackageShare(album, viewModel, onShowInfoDialog, scope, onRequestPackageShare),
        "重命名" to AlbumSetRenameAlbum(album, renameAlbum),
        "移除图集" to AlbumSetRemoveAlbumConfirm(album, removeAlbumConfirm),
        "移除图集并删除内部所有文件" to AlbumSetRequestDeleteFiles(viewModel, album, onRequestDelete),
    )
    GroupMenuDialog(album.album.albumName, entries) { albumMenu.value = null }
}

/** The long-press menu of an album or a collection; each entry closes the menu first. */
@Composable
internal fun GroupMenuDialog(title: String, entries: List<Pair<String, () -> Unit>>, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                entries.forEach { (label, action) ->
                    AccessibleTextButton(
                        text = label,
                        contentDescription = label,
                        tone = AccessibleButtonTone.Secondary,
                        onClick = {
                            onClose()
                            action()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}

/**
 * 新建图集: an empty name asks for one; a taken name offers AlbumRules' suggestion (自动创建).
 */
@Composable
private fun CreateAlbumDialog(viewModel: EchoTimeViewModel, scope: CoroutineScope, onDone: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var emptyPrompt by remember { mutableStateOf(false) }
    var suggestion by remember { mutableStateOf<Pair<String, String>?>(null) }
    val create: (String) -> Unit = { requested ->
        scope.launch {
            when (viewModel.createAlbum(requested)) {
                is CreateAlbumResult.Created -> onDone()
                CreateAlbumResult.EmptyName -> emptyPrompt = true
                CreateAlbumResult.DuplicateName -> {
                    val existing = viewModel.state.value.customAlbums.map { it.album.albumName }.toSet()
                    suggestion = requested to AlbumRules.suggestDuplicateName(requested, existing)
                }
            }
        }
    }
    val offer = suggestion
    when {
        emptyPrompt -> AlertDialog(
            onDismissRequest = { emptyPrompt = false },
            title = albumNameDialogTitle,
            text = albumNamePlaceholder,
            confirmButton = { TextButton(onClick = { emptyPrompt = false }, content = albumNameConfirmText) },
        )
        offer != null -> AlertDialog(
            onDismissRequest = { suggestion = null },
            title = albumExistsText,
            text = { Text(AlbumRules.duplicateNameConfirmMessage(offer.first, offer.second)) },
            dismissButton = { TextButton(onClick = { suggestion = null }, content = albumNameCancelText) },
            confirmButton = {
                TextButton(onClick = {
                    suggestion = null
                    create(offer.second)
                }) { Text("自动创建") }
            },
        )
        else -> AlertDialog(
            onDismissRequest = onDone,
            title = newAlbumTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("图集名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            dismissButton = { TextButton(onClick = onDone, content = newAlbumCancelText) },
            confirmButton = { TextButton(onClick = { create(name) }) { Text("创建") } },
        )
    }
}

/**
 * The album picker: the photos of state.pendingAlbumSelection go into the album chosen here,
 * after the confirmations for photos already there or in other albums; then back with the
 * message.
 */
@Composable
internal fun SelectAlbumScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavHostController) {
    val pending = state.pendingAlbumSelection
    val duplicateSkipMessage = remember { mutableStateOf<String?>(null) }
    val duplicateSkipAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val crossAlbumConfirmMessage = remember { mutableStateOf<String?>(null) }
    val crossAlbumConfirmAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val title = if (pending?.mode == AlbumSelectionMode.Move) "移动到图集" else "添加到图集"
    WindowAccessibilityTitle(title)
    Column(Modifier.fillMaxSize()) {
        HeaderRow(title) { TextButton(onClick = { navController.popBackStack() }) { Text("返回") } }
        if (pending == null) return@Column
        // A move never targets the album the photos come from.
        val albums = AlbumRules.sortGalleries(state.customAlbums, state.gallerySortOrder)
            .filter { it.album.albumId != pending.sourceAlbumId }
        val albumNames = state.customAlbums.associate { it.album.albumId to it.album.albumName }
        val row = SelectAlbumItem(
            albums, pending, state, albumNames, viewModel, navController,
            duplicateSkipMessage, duplicateSkipAction, crossAlbumConfirmMessage, crossAlbumConfirmAction,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            if (albums.isEmpty()) {
                item(content = ComposableSingletonsEchoTimeAppKt.emptyAlbumsItem)
            } else {
                items(
                    count = albums.size,
                    key = SelectAlbumKey({ _, album -> album.album.albumId }, albums),
                    contentType = SelectAlbumContentType(albums),
                ) { index -> row(this, index) }
            }
        }
    }
    ConfirmThenRun(duplicateSkipMessage, duplicateSkipAction, "提示", "继续")
    ConfirmThenRun(crossAlbumConfirmMessage, crossAlbumConfirmAction, "确认添加到多个图集吗？", "继续添加")
}

/** 移除图集 / 移除影集: the group goes, the files in it stay on the phone. */
@Composable
internal fun RemoveGroupDialog(kind: String, name: String, items: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移除$kind") },
        text = { Text("确定移除$kind“$name”吗？${kind}中的${items}不会从手机中删除。") },
        dismissButton = { TextButton(onClick = onDismiss) { Text("否") } },
        confirmButton = { TextButton(onClick = onConfirm) { Text("是") } },
    )
}

/** A confirmation held in a message and action pair; confirming runs the action. */
@Composable
internal fun ConfirmThenRun(message: MutableState<String?>, action: MutableState<(() -> Unit)?>, title: String, confirmText: String) {
    val text = message.value ?: return
    val close = {
        message.value = null
        action.value = null
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(title) },
        text = { Text(text) },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
        confirmButton = {
            TextButton(onClick = {
                val run = action.value
                close()
                run?.invoke()
            }) { Text(confirmText) }
        },
    )
}

/**
 * The album and folder photo lists (customAlbum/{albumId}, systemFolder/{bucketId}) and the album
 * picker.
 */
internal fun NavGraphBuilder.albumRoutes(navController: NavHostController, state: EchoTimeUiState, viewModel: EchoTimeViewModel) {
    composable("customAlbum/{albumId}") { entry ->
        val albumId = entry.arguments?.getString("albumId")?.toLongOrNull() ?: -1L
        val name = state.customAlbums.firstOrNull { it.album.albumId == albumId }?.album?.albumName.orEmpty()
        SourcePhotoList(name, navController) {
            PhotoListScreen(state, viewModel, navController, state.photosOfAlbum(albumId), PHOTO_SOURCE_CUSTOM, albumId.toString(), albumId)
        }
    }
    composable("systemFolder/{bucketId}") { entry ->
        val bucketId = entry.arguments?.getString("bucketId").orEmpty()
        val name = state.systemFolders.firstOrNull { it.bucketId == bucketId }?.bucketName.orEmpty()
        SourcePhotoList(name, navController) {
            PhotoListScreen(state, viewModel, navController, state.allPhotos.filter { it.bucketId == bucketId }, PHOTO_SOURCE_FOLDER, bucketId, null)
        }
    }
    composable(SELECT_ALBUM_ROUTE) { SelectAlbumScreen(state, viewModel, navController) }
}

@Composable
private fun SourcePhotoList(title: String, navController: NavHostController, list: @Composable () -> Unit) {
    WindowAccessibilityTitle(title)
    Column(Modifier.fillMaxSize()) {
        HeaderRow(title) { TextButton(onClick = { navController.popBackStack() }) { Text("返回") } }
        list()
    }
}
