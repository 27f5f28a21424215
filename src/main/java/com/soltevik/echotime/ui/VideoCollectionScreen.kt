/*
 * Shows the 影集 page, where collections are listed in the chosen order with a sort toggle and a
 * 新建影集 button, and registers the routes for one collection's video list and for the collection
 * picker. Dialogs on both pages are driven by nullable remembered states: setting a state to a
 * collection or a message shows its dialog, and clearing it hides that dialog, so a menu entry
 * only has to fill the next state. The picker hands the chosen collection to
 * requestSelectionConfirmationsIfNeeded, which parks a message and a follow-up action in shared
 * states until ConfirmThenRun shows them.
 */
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.soltevik.echotime.data.repository.CreateVideoCollectionResult
import com.soltevik.echotime.domain.model.VideoCollectionWithCount
import com.soltevik.echotime.domain.rules.VideoCollectionRules
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.HeaderRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The 影集 page of the video home: the collections in the chosen order. A tap opens a collection
 * as a video list; a long press opens its menu. onRequestDelete takes the candidate to the video
 * delete flow, onRequestPackageShare the videos to the package share.
 */
@Composable
internal fun VideoCollectionSetScreen(
    state: EchoTimeUiState,
    viewModel: EchoTimeViewModel,
    navController: NavHostController,
    onRequestDelete: (VideoDeleteCandidate) -> Unit = LocalRequestVideoDelete.current,
    onRequestPackageShare: (ShareRequest) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Each of these three states holds the collection its dialog acts on, and null keeps that
    // dialog closed. The menu's rename and remove entries fill the other two.
    val collectionMenu = remember { mutableStateOf<VideoCollectionWithCount?>(null) }
    val renameCollection = remember { mutableStateOf<VideoCollectionWithCount?>(null) }
    val removeCollectionConfirm = remember { mutableStateOf<VideoCollectionWithCount?>(null) }
    var creating by remember { mutableStateOf(false) }
    var infoDialog by remember { mutableStateOf<InfoDialogCandidate?>(null) }
    // Stores the message together with its afterConfirm callback in infoDialog, which keeps
    // InfoDialog on screen until it is dismissed.
    val onShowInfoDialog: (String, () -> Unit) -> Unit = { message, afterConfirm ->
        infoDialog = InfoDialogCandidate(message, afterConfirm)
    }
    // Sorting reruns only when the collections or the sort order change, not on every
    // recomposition.
    val collections = remember(state.videoCollections, state.videoCollectionSortOrder) {
        VideoCollectionRules.sortCollections(state.videoCollections, state.videoCollectionSortOrder)
    }
    // The share callback looks the shared collection up again by id in the sorted list, and does
    // nothing if it is no longer there. Row-level info messages drop their first argument and get
    // an empty follow-up action.
    val row = VideoCollectionItemContent(
        items = collections,
        navController = navController,
        collectionMenu = collectionMenu,
        viewModel = viewModel,
        onShowInfoDialog = { _, message -> onShowInfoDialog(message) {} },
        coroutineScope = scope,
        onRequestPackageShare = { shared ->
            collections.firstOrNull { it.collection.collectionId == shared.collectionId }
                ?.let { requestPackageShare(viewModel, onShowInfoDialog, scope, onRequestPackageShare, it) }
        },
        onRequestDelete = { requestDeleteCollectionFiles(viewModel, it, onRequestDelete) },
        removeCollectionConfirm = removeCollectionConfirm,
    )
    // Remembered per view model, so the button keeps the same click handler across recompositions.
    val sortToggle = remember(viewModel) { VideoCollectionSortToggle(viewModel) }
    val listState = rememberLazyListState()
    // A new order starts at the top, not at the row that was first before.
    LaunchedEffect(state.videoCollectionSortOrder) { listState.scrollToItem(0) }
    Column(Modifier.fillMaxSize()) {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The label and its spoken description both come from the current order, so they
            // change as soon as the order in state changes.
            val sortText = state.videoCollectionSortOrder.displayText()
            AccessibleTextButton(
                text = sortText,
                contentDescription = "排序：$sortText",
                tone = AccessibleButtonTone.Secondary,
                onClick = sortToggle,
            )
            // This only opens the create dialog. Nothing is created until its 创建 button succeeds.
            AccessibleTextButton(text = "新建影集", contentDescription = "新建影集", onClick = { creating = true })
        }
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // An empty list shows a single hint row instead of collection rows.
            if (collections.isEmpty()) {
                item { Text("暂无影集。点击右上角新建影集。", Modifier.padding(16.dp)) }
            } else {
                // Keys are built from collection ids, so a row keeps its identity when the order
                // changes or another collection is added or removed.
                items(
                    count = collections.size,
                    key = VideoCollectionItemKey({ _, collection -> "collection:${collection.collection.collectionId}" }, collections),
                    contentType = VideoCollectionItemType(collections),
                ) { index -> row(this, index) }
            }
        }
    }
    // The menu stays open while collectionMenu holds a collection. Its rename and remove entries
    // pass the collection on to the states read below.
    collectionMenu.value?.let { collection ->
        CollectionMenuDialog(collection, collectionMenu, navController, viewModel, onShowInfoDialog, scope, onRequestPackageShare, onRequestDelete, renameCollection, removeCollectionConfirm)
    }
    // The dialog closes, and the 已重命名影集 message appears, only in onSaved. onSave itself only asks
    // the view model to rename by collection id.
    renameCollection.value?.let { collection ->
        RenameGroupDialog(
            kind = "影集",
            initialName = collection.collection.collectionName,
            onDismiss = { renameCollection.value = null },
            onSave = { name -> viewModel.renameVideoCollection(collection.collection.collectionId, name) },
            onSaved = {
                renameCollection.value = null
                viewModel.postMessage("已重命名影集。")
            },
        )
    }
    removeCollectionConfirm.value?.let { collection ->
        RemoveGroupDialog("影集", collection.collection.collectionName, "视频", onDismiss = { removeCollectionConfirm.value = null }) {
            // Clearing the state first closes the dialog at once. The removal then goes to the
            // view model with the whole collection entry.
            removeCollectionConfirm.value = null
            viewModel.removeVideoCollection(collection)
        }
    }
    // The dialog calls onDone on cancel, on dismiss and after a successful create, and onDone
    // clears creating.
    if (creating) {
        CreateVideoCollectionDialog(viewModel, scope, onDone = { creating = false })
    }
    // Only one info dialog shows at a time: a new message replaces the candidate, and dismissing
    // it clears the candidate.
    infoDialog?.let { InfoDialog(it) { infoDialog = null } }
}

/** The long-press menu of a collection; each entry closes the menu first. */
@Composable
private fun CollectionMenuDialog(
    collection: VideoCollectionWithCount,
    collectionMenu: MutableState<VideoCollectionWithCount?>,
    navController: NavHostController,
    viewModel: EchoTimeViewModel,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    scope: CoroutineScope,
    onRequestPackageShare: (ShareRequest) -> Unit,
    onRequestDelete: (VideoDeleteCandidate) -> Unit,
    renameCollection: MutableState<VideoCollectionWithCount?>,
    removeCollectionConfirm: MutableState<VideoCollectionWithCount?>,
) {
    // Each label is paired with its action in the order listed. The last entry goes through the
    // video delete flow instead of only removing the collection.
    val entries = listOf(
        "打开影集" to OpenCustomVideoCollectionFromMenuAction(navController, collection),
        "打包分享" to PackageShareRequestAction(collection, viewModel, onShowInfoDialog, scope, onRequestPackageShare),
        "重命名" to RenameCollectionCallback(collection, renameCollection),
        "移除影集" to RemoveCollectionCallback(collection, removeCollectionConfirm),
        "移除影集并删除内部所有文件" to RequestCollectionDeleteAction(viewModel, collection, onRequestDelete),
    )
    // Dismissing the menu without picking an entry only clears collectionMenu.
    GroupMenuDialog(collection.collection.collectionName, entries) { collectionMenu.value = null }
}

/**
 * 新建影集: an empty name asks for one; a taken name offers VideoCollectionRules' suggestion
 * (自动创建).
 */
@Composable
private fun CreateVideoCollectionDialog(viewModel: EchoTimeViewModel, scope: CoroutineScope, onDone: () -> Unit) {
    // The typed name lives outside the three dialogs, so it is still there when the entry form
    // comes back after a prompt.
    var name by remember { mutableStateOf("") }
    var emptyPrompt by remember { mutableStateOf(false) }
    // The first value is the name the user asked for, and the second is the name
    // VideoCollectionRules suggests instead.
    var suggestion by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Creation runs in the page's scope, and the result decides the next dialog; only Created
    // closes the whole flow. For example, a taken name sets suggestion, and 自动创建 calls create
    // again with the suggested name, which can itself come back DuplicateName and offer another.
    val create: (String) -> Unit = { requested ->
        scope.launch {
            when (viewModel.createVideoCollection(requested)) {
                is CreateVideoCollectionResult.Created -> onDone()
                CreateVideoCollectionResult.EmptyName -> emptyPrompt = true
                CreateVideoCollectionResult.DuplicateName -> {
                    // Names are read from the view model's state as it is when the result arrives,
                    // not from the state this dialog was composed with.
                    val existing = viewModel.state.value.videoCollections.map { it.collection.collectionName }.toSet()
                    suggestion = requested to VideoCollectionRules.suggestDuplicateName(requested, existing)
                }
            }
        }
    }
    // A local copy lets the delegated suggestion be used as non-null inside the dialog's lambdas.
    val offer = suggestion
    // The empty-name prompt takes priority over the suggestion, and either one replaces the entry
    // form while it shows. Closing either returns to the form with the typed name.
    when {
        emptyPrompt -> AlertDialog(
            onDismissRequest = { emptyPrompt = false },
            title = collectionNameDialogTitle,
            text = collectionNamePlaceholder,
            confirmButton = { TextButton(onClick = { emptyPrompt = false }, content = collectionNameConfirmText) },
        )
        offer != null -> AlertDialog(
            onDismissRequest = { suggestion = null },
            title = collectionExistsText,
            text = { Text(VideoCollectionRules.duplicateNameConfirmMessage(offer.first, offer.second)) },
            dismissButton = { TextButton(onClick = { suggestion = null }, content = collectionNameCancelText) },
            confirmButton = {
                TextButton(onClick = {
                    suggestion = null
                    create(offer.second)
                }) { Text("自动创建") }
            },
        )
        else -> AlertDialog(
            onDismissRequest = onDone,
            title = newCollectionTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("影集名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            dismissButton = { TextButton(onClick = onDone, content = newCollectionCancelText) },
            confirmButton = { TextButton(onClick = { create(name) }) { Text("创建") } },
        )
    }
}

/**
 * The collection picker: the videos of state.pendingVideoCollectionSelection go into the
 * collection chosen here, after the confirmations for videos already there or in other
 * collections; then back with the message.
 */
@Composable
internal fun SelectVideoCollectionScreen(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavHostController) {
    // With nothing pending, the page shows only its header.
    val pending = state.pendingVideoCollectionSelection
    // Two message-and-action pairs that requestSelectionConfirmationsIfNeeded fills.
    // ConfirmThenRun below shows each message with its button label and the action parked beside
    // it.
    val duplicateSkipMessage = remember { mutableStateOf<String?>(null) }
    val duplicateSkipAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val crossCollectionConfirmMessage = remember { mutableStateOf<String?>(null) }
    val crossCollectionConfirmAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Any mode other than Move, or no pending selection at all, gets the Add title.
    val title = if (pending?.mode == VideoCollectionSelectionMode.Move) "移动到影集" else "添加到影集"
    WindowAccessibilityTitle(title)
    Column(Modifier.fillMaxSize()) {
        HeaderRow(title) { TextButton(onClick = { navController.popBackStack() }) { Text("返回") } }
        // Returning from the Column still leaves the two confirmation dialogs below in
        // composition.
        if (pending == null) return@Column
        // A move never targets the collection the videos come from.
        val collections = VideoCollectionRules.sortCollections(state.videoCollections, state.videoCollectionSortOrder)
            .filter { it.collection.collectionId != pending.sourceCollectionId }
        // Names cover every collection, including a move's source, so the confirmation messages
        // can name any collection a video is in.
        val collectionNames = state.videoCollections.associate { it.collection.collectionId to it.collection.collectionName }
        // Each row receives the shared message and action states, which is how a tap on a
        // collection reaches the confirmation dialogs below.
        val row = SelectVideoCollectionItem(
            collections, pending, state, collectionNames, viewModel, navController,
            duplicateSkipMessage, duplicateSkipAction, crossCollectionConfirmMessage, crossCollectionConfirmAction,
        )
        LazyColumn(Modifier.fillMaxSize()) {
            if (collections.isEmpty()) {
                item { Text("暂无影集。点击右上角新建影集。", Modifier.padding(16.dp)) }
            } else {
                // Rows are keyed by the Long collection id. The item arrives as a wider type, so
                // it is cast before its id is read.
                items(
                    count = collections.size,
                    key = VideoCollectionKeyFunction({ _, collection -> (collection as VideoCollectionWithCount).collection.collectionId }, collections),
                    contentType = VideoCollectionContentTypeFunction(collections),
                ) { index -> row(this, index) }
            }
        }
    }
    // Both dialogs are composed every time, and each shows only while its message is set. The
    // duplicate notice's action is what can raise the cross-collection dialog.
    ConfirmThenRun(duplicateSkipMessage, duplicateSkipAction, "提示", "继续")
    ConfirmThenRun(crossCollectionConfirmMessage, crossCollectionConfirmAction, "确认添加到多个影集吗？", "继续添加")
}

/**
 * A collection's video list (customVideoCollection/{collectionId}) and the collection picker.
 */
internal fun NavGraphBuilder.videoCollectionRoutes(navController: NavHostController, state: EchoTimeUiState, viewModel: EchoTimeViewModel) {
    // A missing or non-numeric id becomes -1. Unless some collection has that id, the page then
    // gets an empty title and an empty video list.
    composable("customVideoCollection/{collectionId}") { entry ->
        val collectionId = entry.arguments?.getString("collectionId")?.toLongOrNull() ?: -1L
        val name = state.videoCollections.firstOrNull { it.collection.collectionId == collectionId }?.collection?.collectionName.orEmpty()
        WindowAccessibilityTitle(name)
        Column(Modifier.fillMaxSize()) {
            HeaderRow(name) { TextButton(onClick = { navController.popBackStack() }) { Text("返回") } }
            // The source id is the collection prefix plus the id, for example "collection:7", so a
            // detail opened from this list pages only through this collection's videos.
            VideoListScreen(
                state, viewModel, navController, state.videosOfCollection(collectionId),
                VIDEO_SOURCE_COLLECTION_PREFIX + collectionId, collectionId,
            )
        }
    }
    composable(SELECT_VIDEO_COLLECTION_ROUTE) { SelectVideoCollectionScreen(state, viewModel, navController) }
}
