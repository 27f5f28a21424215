package com.soltevik.echotime.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import com.soltevik.echotime.data.media.MediaPermissionManager
import com.soltevik.echotime.data.media.PhotoAccessState
import com.soltevik.echotime.domain.rules.DateFilterRules
import com.soltevik.echotime.domain.rules.NoteFilterRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.domain.rules.VideoListRules
import com.soltevik.echotime.domain.model.SortOrder
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.components.EmptyState
import com.soltevik.echotime.ui.components.HeaderRow
import com.soltevik.echotime.ui.theme.thumbnailShape

/**
 * 供其他应用选择图片或视频：按请求的类型列出媒体，可限定在某个图集或影集内，单选或多选后确认返回。
 */
@Composable
internal fun MediaPickerScreen(
    model: MediaPickerViewModel,
    request: MediaPickerRequest,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val labels = ComposableSingletonsMediaPickerActivityKt
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Loads on the first resume and again on every return, e.g. after access was changed in the
    // system settings.
    DisposableEffect(lifecycle, request) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.refresh(request)
        }
        lifecycle.addObserver(observer)
        MediaPickerScreenDisposable(lifecycle, observer)
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        model.refresh(request)
    }
    var videoTab by rememberSaveable { mutableStateOf(!request.images) }
    var scopeKey by rememberSaveable { mutableStateOf<String?>(null) }
    var day by rememberSaveable { mutableStateOf<Long?>(null) }
    var keyword by rememberSaveable { mutableStateOf("") }
    var sort by remember(videoTab, model.photoSort, model.videoSort) {
        mutableStateOf(if (videoTab) model.videoSort else model.photoSort)
    }
    var dialog by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<String?>(null) }

    val scopes = model.scopes.filter { it.key.startsWith(if (videoTab) "v:" else "p:") }
    val scope = scopes.firstOrNull { it.key == scopeKey }
    val tabItems = model.items.filter { (it.video != null) == videoTab }
    val visible = tabItems
        .filter { scope == null || it.key in scope.keys }
        .filter { DateFilterRules.matchesSelectedDay(it.displayTime, day) }
        .filter { keyword.isBlank() || NoteFilterRules.matchesKeyword(it.note, keyword) }
        .let { list -> if (sort == SortOrder.NewestFirst) list.sortedByDescending { it.time } else list.sortedBy { it.time } }
    val partial = (request.images && MediaPermissionManager.imageAccessState(context) != PhotoAccessState.Full) ||
        (request.videos && MediaPermissionManager.videoAccessState(context) != PhotoAccessState.Full)
    val title = when {
        request.images && request.videos -> "选择图片或视频"
        request.videos -> "选择视频"
        else -> "选择图片"
    }

    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        WindowAccessibilityTitle(title)
        HeaderRow(title = title) {
            TextButton(onClick = onClose, content = labels.backLabel)
        }
        if (request.images && request.videos) {
            TabRow(selectedTabIndex = if (videoTab) 1 else 0) {
                Tab(selected = !videoTab, onClick = { videoTab = false; scopeKey = null; day = null }, text = labels.photosTabLabel)
                Tab(selected = videoTab, onClick = { videoTab = true; scopeKey = null; day = null }, text = labels.videosTabLabel)
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            if (scopes.isNotEmpty()) {
                TextButton(onClick = { dialog = "scope" }) {
                    if (scope == null) labels.scopeTitle() else Text(scope.label)
                }
            }
            TextButton(onClick = { sort = sort.next() }, content = labels.sortLabel)
            TextButton(onClick = { dialog = "filter" }, content = labels.filterLabel)
            if (day != null || keyword.isNotBlank()) {
                TextButton(onClick = { day = null; keyword = "" }, content = labels.clearFiltersLabel)
            }
            Box {
                TextButton(onClick = { menu = true }, content = labels.moreLabel)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = labels.refreshListLabel, onClick = { menu = false; model.refresh(request) })
                }
            }
        }
        if (partial) {
            TextButton(
                onClick = {
                    permissions.launch(
                        when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOfNotNull(
                                Manifest.permission.READ_MEDIA_IMAGES.takeIf { request.images },
                                Manifest.permission.READ_MEDIA_VIDEO.takeIf { request.videos },
                                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                                    .takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE },
                            )
                            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                        }.toTypedArray(),
                    )
                },
                content = labels.chooseAccessibleMediaLabel,
            )
        }
        if (model.message.isNotEmpty()) {
            Text(model.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                model.busy && model.items.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                visible.isEmpty() -> EmptyState(if (videoTab) VideoListRules.emptyVideoListText() else PhotoListRules.emptyImageListText())
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    itemsIndexed(visible, key = { _, item -> item.key }) { index, item ->
                        val selected = item.key in model.selected
                        EchoInteractiveRow(
                            contentDescription = item.photo?.let { PhotoListRules.accessibilityLabel(index + 1, it, selected, model.photoSpeech) }
                                ?: VideoListRules.accessibilityLabel(index + 1, item.video!!, selected, model.videoSpeech),
                            selected = selected,
                            accessibilityActions = emptyList(),
                            onClick = { model.toggle(item, request.multiple) },
                            onLongClick = item.video?.let { { preview = item.uri } },
                        ) {
                            AsyncImage(item.uri, null, Modifier.size(56.dp).clip(thumbnailShape), contentScale = ContentScale.Crop)
                            Column(Modifier.padding(start = 12.dp)) {
                                Text(item.photo?.displayName ?: item.video!!.displayName, style = MaterialTheme.typography.bodyLarge)
                                Text(item.photo?.let(PhotoListRules::displayTime) ?: VideoListRules.displayTime(item.video!!))
                                if (item.note.isNotBlank()) Text(PhotoListRules.noteSummary(item.note))
                            }
                        }
                    }
                }
            }
        }
        AccessibleTextButton(
            text = if (request.multiple) "完成（${model.selected.size}）" else "完成",
            contentDescription = "完成",
            enabled = model.selected.isNotEmpty() && !model.busy,
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        )
    }

    when (dialog) {
        "scope" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = labels.scopeTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    scopes.forEach { option ->
                        TextButton(onClick = { scopeKey = option.key; dialog = "" }) {
                            Text("${option.label}（${tabItems.count { it.key in option.keys }}）")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { scopeKey = null; dialog = "" }, content = labels.allLabel) },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = labels.scopeCancelLabel) },
        )
        "filter" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = labels.filterDialogTitle,
            text = {
                Column {
                    TextButton(onClick = { dialog = "day" }, content = labels.filterByDayLabel)
                    TextButton(onClick = { dialog = "keyword" }, content = labels.filterByKeywordLabel)
                }
            },
            confirmButton = { TextButton(onClick = { dialog = "" }, content = labels.filterCancelLabel) },
        )
        "day" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            title = { Text(DateFilterRules.filterLabel(day)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val type = if (videoTab) DateFilterRules.MaterialType.Video else DateFilterRules.MaterialType.Photo
                    DateFilterRules.options(tabItems.map { it.displayTime }).forEach { option ->
                        TextButton(onClick = { day = option.dayStartMillis; dialog = "" }) {
                            Text(DateFilterRules.optionText(option.dayStartMillis, option.count, type))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { day = null; dialog = "" }, content = labels.allLabel) },
            dismissButton = { TextButton(onClick = { dialog = "" }, content = labels.filterCancelLabel) },
        )
        "keyword" -> {
            var input by remember { mutableStateOf(keyword) }
            AlertDialog(
                onDismissRequest = { dialog = "" },
                title = labels.keywordDialogTitle,
                text = { OutlinedTextField(value = input, onValueChange = { input = it }, label = labels.keywordFieldLabel, singleLine = true) },
                confirmButton = { TextButton(onClick = { keyword = input.trim(); dialog = "" }, content = labels.keywordFilterLabel) },
                dismissButton = { TextButton(onClick = { dialog = "" }, content = labels.keywordCancelLabel) },
            )
        }
    }
    preview?.let { uri -> PickerVideoPreview(uri) { preview = null } }
}

/**
 * 长按视频时的预览；离开前台时暂停，关闭时停止播放。
 */
@Composable
private fun PickerVideoPreview(uri: String, onDismiss: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val viewState = remember { mutableStateOf<VideoView?>(null) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) viewState.value?.pause()
        }
        lifecycle.addObserver(observer)
        PickerVideoPreviewDisposable(lifecycle, observer, viewState)
    }
    Dialog(onDismissRequest = onDismiss) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setVideoURI(Uri.parse(uri))
                    setOnPreparedListener { start() }
                    viewState.value = this
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
        )
    }
}
