/*
 * A Compose screen that shows the progress and results of a scan for all-black photos and switches
 * between three exclusive views: one photo's detail, an embedded AI review dialog, and the main
 * candidate list. Scan state comes from viewModel.blackPhotos and review state from
 * viewModel.photoReview, both collected as Compose state, while remembered local state holds the
 * multi-select flag, the selected keys and the open detail key. Effects keep these in step: review
 * records are fed to the scanner, completed keys leave the selection, and the selection is trimmed
 * to the current candidates. Leaving the composition pauses the scan, and pauses the review unless
 * the Activity is recreating for a configuration change.
 */
package com.soltevik.echotime.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.ui.components.MediaItems
import com.soltevik.echotime.ui.theme.EchoTimePalette

/**
 * onLogin, onBuy and onRecharge reach only PhotoBatchDialog, while onDelete and onBack are also
 * handed to list rows, action buttons or the back helper.
 */
@Composable fun BlackPhotoScreen(
    viewModel: EchoTimeViewModel,
    photos: List<PhotoItem>,
    speech: MediaSpeechSettings,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onRecharge: () -> Unit,
    onDelete: (List<PhotoItem>) -> Unit,
) {
    val scanner = viewModel.blackPhotos
    val photoReview = viewModel.photoReview
    val scanState = scanner.state.collectAsState()
    val reviewState = photoReview.state.collectAsState()
    // Selection holds photoKey strings, so it can be compared directly with candidate keys and
    // with completion key sets.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val multi = remember { mutableStateOf(false) }
    val detailKey = remember { mutableStateOf<String?>(null) }
    // If two photos share a photoKey, associateBy keeps the last one.
    val itemsByKey = remember(photos) { photos.associateBy { it.photoKey } }
    // Candidates are scan keys minus excluded keys, resolved to items, and keys with no matching
    // photo are dropped. For example, candidates [a, b, c] with excluded {b} and no photo for c
    // give just [a].
    val candidates = remember(scanState.value.candidates, scanState.value.excluded, itemsByKey) {
        scanState.value.candidates.filter { it !in scanState.value.excluded }.mapNotNull { itemsByKey[it] }
    }
    // The scan went through every key and left no suspect to handle
    val finished = !scanState.value.running && scanState.value.processed >= scanState.value.keys.size && candidates.isEmpty()
    // Maps each scanned key to its 1-based position, e.g. keys [x, y] give x→1 and y→2, and it is
    // used for photo titles, with 1 as the fallback for unknown keys.
    val indexes = remember(scanState.value.keys) { scanState.value.keys.mapIndexed { i, key -> key to i + 1 }.toMap() }
    val view = LocalView.current
    // Remembers the previous running flag so an announcement is made only on a running-to-stopped
    // change, not on first composition.
    val wasRunning = remember { mutableStateOf(scanState.value.running) }
    LaunchedEffect(scanState.value.running) {
        // Cases are checked in order: no keys at all, then stopped before the end (paused), then
        // stopped with unread photos, and only then completed.
        if (wasRunning.value && !scanState.value.running) view.announceForAccessibility(when {
            scanState.value.keys.isEmpty() -> "当前范围没有图片"
            scanState.value.processed < scanState.value.keys.size -> "已暂停"
            scanState.value.unread.isNotEmpty() -> "检查结束，疑似 ${candidates.size} 张，未检查 ${scanState.value.unread.size} 张"
            else -> "检查完成，疑似 ${candidates.size} 张"
        })
        wasRunning.value = scanState.value.running
    }
    // Each new review record is passed to the scanner, which is where scanState.reviews gets read
    // from in the detail view.
    LaunchedEffect(reviewState.value.record) { scanner.collectReviews(reviewState.value.record) }
    // Completed keys leave the selection, and multi-select mode closes once nothing is left
    // selected.
    LaunchedEffect(photoReview) { photoReview.completions.collect { keys ->
        selected.value = selected.value - keys
        if (selected.value.isEmpty()) multi.value = false }
    }
    // Drops selected keys that are no longer candidates whenever the candidate list changes.
    LaunchedEffect(candidates) { selected.value = selected.value intersect candidates.map { it.photoKey }.toSet() }
    val context = LocalContext.current
    val activity = remember(context) {
        // Walks the ContextWrapper chain to find the hosting Activity, giving null if none is
        // found.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
    }
    // On a configuration change the review keeps running so it survives the recreated
    // screen; any other disposal, including when no Activity is found, pauses it.
    DisposableEffect(activity) {
        onDispose {
            // The scan is paused on every disposal, whether or not the configuration is changing.
            scanner.pause()
            if (activity?.isChangingConfigurations != true) photoReview.pause()
        }
    }
    // System back and the on-screen back button call the same helper with the same state.
    BackHandler { back(photoReview, finished, scanner, onBack, detailKey, reviewState, multi, selected) }
    LaunchedEffect(Unit) {
        // restore runs first, and because collect suspends for the life of the composition,
        // nothing placed after it in this block would run.
        photoReview.restore()
        photoReview.selectionAdjustments.collect { adjustment ->
            val next = photoBatchAdjustedSelection(adjustment, multi.value, selected.value)
            multi.value = next.multiSelect
            selected.value = next.selected
        }
    }
    // Copied to a local so the null check below smart-casts.
    val currentDetailKey = detailKey.value
    val current = currentDetailKey?.let(itemsByKey::get)
    // The detail title wins over the review title, matching the order in which the views are
    // chosen below.
    val title = when {
        current != null -> "图片${indexes[currentDetailKey] ?: 1}"
        reviewState.value.visible -> "AI 复核"
        else -> "查找全黑图片"
    }
    WindowAccessibilityTitle(title)

    // Each view returns early, so only one of detail, review or list is drawn per composition.
    if (currentDetailKey != null && current != null) {
        // Finds the restored review item whose key matches the open photo.
        val restored = reviewState.value.record?.getJSONArray("items")?.objects()?.firstOrNull { it.optString("key") == currentDetailKey }
        // The scanner's review is preferred, and a restored item counts only when its state is
        // "saved", with detail falling back to the draft.
        val saved = scanState.value.reviews[currentDetailKey] ?: restored?.takeIf { it.optString("state") == "saved" }?.let {
            BlackReview(it.optString("draft"), it.optString("detail", it.optString("draft")))
        }
        // The error text comes from the restored item and is empty when there is none.
        BlackPhotoDetail(current, indexes[currentDetailKey] ?: 1, saved, restored?.optString("error").orEmpty(), { detailKey.value = null }) { text, single ->
            onDetailAction(itemsByKey, current, viewModel, text, single)
        }
        return
    }
    if (reviewState.value.visible) {
        PhotoBatchDialog(photoReview, onLogin, onBuy, onRecharge, embedded = true, reviewResults = { record ->
            blackPhotoRecordContent(reviewState, itemsByKey, indexes, speech, detailKey, record)
        })
        return
    }
    Column(modifier = Modifier.fillMaxSize().background(EchoTimePalette.background).safeDrawingPadding()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { back(photoReview, finished, scanner, onBack, detailKey, reviewState, multi, selected) }) { Text("返回") }
            Text(text = "查找全黑图片", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f).semantics { heading() })
        }
        Column(modifier = Modifier.padding(16.dp, 8.dp)) {
            // Progress shows while running or while stopped before the end; processed 3 of 10, not
            // running, shows paused 3/10 and a bar at 0.3.
            if (scanState.value.running || scanState.value.processed < scanState.value.keys.size) {
                Text("${if (scanState.value.running) "检查中" else "已暂停"} ${scanState.value.processed}／${scanState.value.keys.size}")
                LinearProgressIndicator(
                    progress = { if (scanState.value.keys.isEmpty()) 1f else scanState.value.processed.toFloat() / scanState.value.keys.size },
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics {},
                )
            } else if (scanState.value.keys.isNotEmpty() && (!finished || scanState.value.unread.isNotEmpty())) {
                // Unread photos are subtracted from processed, so processed 10 with 2 unread shows
                // 8/10.
                Text("已检查 ${scanState.value.processed - scanState.value.unread.size}／${scanState.value.keys.size} 张")
            }
            // The first matching case wins, so unread photos with no candidates show zero suspects
            // rather than claiming none were found.
            Text(when {
                scanState.value.keys.isEmpty() -> "当前范围没有图片"
                candidates.isNotEmpty() -> "疑似全黑 ${candidates.size} 张"
                scanState.value.unread.isNotEmpty() -> "疑似全黑 0 张"
                scanState.value.excluded.isNotEmpty() -> "本次结果已处理完"
                !scanState.value.running && scanState.value.processed == scanState.value.keys.size -> "未发现疑似全黑图片"
                else -> "疑似 0 张"
            })
            if (scanState.value.unread.isNotEmpty()) Text("未检查 ${scanState.value.unread.size} 张")
            if (scanState.value.message.isNotBlank()) Text(scanState.value.message)
            Row {
                // Offered only when stopped with unread photos left.
                if (!scanState.value.running && scanState.value.unread.isNotEmpty()) TextButton(onClick = { scanner.resume(true) }) { Text("继续检查") }
                // Selection controls disappear once the scan is finished.
                if (multi.value && !finished) {
                    TextButton(onClick = { confirmSelection(candidates, selected) }) { selectionButtonContent(candidates, selected) }
                    Text("已选 ${selected.value.size} 张", modifier = Modifier.padding(12.dp))
                }
            }
        }
        val listState = rememberLazyListState()
        // Each row gets the same state holders, so row actions change the shared selection, detail
        // key and multi-select flag.
        MediaItems(candidates, key = { it.photoKey }, listState = listState, modifier = Modifier.weight(1f).fillMaxWidth(), content = { index, item -> photoItemContent(scanner, reviewState, scanState, photoReview, candidates, selected, detailKey, multi, item, index, indexes, speech, view, onDelete) })
        FlowRow(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            actionButtons(finished, reviewState, scanState, scanner, photoReview, candidates, selected, multi, onDelete, onBack)
        }
    }
}
