/*
 * Renders the batch photo-organizing dialog from the controller's state flow and turns the card's
 * callbacks into controller calls whose outcomes are shown as snackbars. Remembered flags
 * (deleteConfirm, startConfirm, stopConfirm) choose which confirmation dialog is drawn over the
 * card. Bulk or destructive actions take two steps: the card sets a flag, then the dialog's
 * confirm button clears it and launches the controller call in the composition's coroutine scope.
 * Launched calls run inside runCatching, so a thrown exception becomes a snackbar message built by
 * reason instead of escaping the scope.
 */
package com.soltevik.echotime.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.collectAsState
import androidx.core.content.edit
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import kotlin.collections.emptyList
import kotlin.collections.setOf
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PhotoBatchDialog(
    controller: PhotoBatchController,
    onLogin: () -> Unit,
    onBuy: () -> Unit,
    onRecharge: () -> Unit,
    onSingle: (PhotoItem) -> Unit = {},
    embedded: Boolean = false,
    reviewResults: @Composable ((JSONObject) -> Unit)? = null,
    photos: List<PhotoItem> = emptyList(),
    speech: MediaSpeechSettings = MediaSpeechSettings.default()
) {
    val state by controller.state.collectAsState()
    val context = LocalContext.current
    // The result callback is empty, so the grant or denial is not read here. Because the asked
    // flag is written before launching, the effect does not show a denied request again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Ask for the notification permission only once, when background processing is allowed.
    LaunchedEffect(state.backgroundAllowed) {
        val notices = context.getSharedPreferences("batch_notifications", Context.MODE_PRIVATE)
        if (state.backgroundAllowed && Build.VERSION.SDK_INT >= 33 && !notices.getBoolean("asked", false)) {
            notices.edit { putBoolean("asked", true) }
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Returning here skips everything below while the dialog is hidden. The permission effect
    // above stays in the composition, so it still reacts to backgroundAllowed changes while
    // hidden.
    if (!state.visible) return
    val readerEnabled = rememberBatchReaderEnabled()
    // The map is rebuilt only when the photos list changes. If two photos share a photoKey,
    // associateBy keeps the last one.
    val photoByKey = remember(photos) { photos.associateBy { it.photoKey } }
    val items = state.record?.batchResults().orEmpty()
    // Done needs a non-empty result list in which every row is saved or skipped, with nothing busy
    // or running. For example, rows saved, skipped and needs_review give false. getString throws
    // if a row has no state key, so every row must carry one.
    val computedDone = !state.busy && !state.running && items.isNotEmpty() && items.all { it.getString("state") in setOf("saved", "skipped") }
    // One pending confirmation is shared by the time, _order, all-time and delete actions. It
    // holds the action name, the photo key, and a position or id, which is -1 when opened from
    // onOrder.
    var deleteConfirm by remember { mutableStateOf<Triple<String, String, Int>?>(null) }
    var input by remember { mutableStateOf("") }
    val interactions by controller.interactions.state.collectAsState()
    val scope = rememberCoroutineScope()
    val fallbackView = LocalView.current
    var activityView by remember { mutableStateOf<View?>(null) }
    var reviewUndo by remember { mutableStateOf<BatchResultUndo?>(null) }
    val root = activityView ?: fallbackView
    var confirmed by remember { mutableStateOf(false) }
    if (deleteConfirm == null && !confirmed) PhotoBatchAnnouncements(state)
    BackHandler(enabled = deleteConfirm == null) { controller.hide() }
    // Mode and expanded use rememberSaveable, so they survive configuration changes. The other
    // local flags use remember and reset, so an open confirmation is lost on rotation.
    var mode by rememberSaveable { mutableIntStateOf(0) }
    var expanded by rememberSaveable { mutableIntStateOf(0) }
    val strategy = state.noteStrategy
    var rules by remember { mutableStateOf(false) }
    var readerDialog by remember { mutableStateOf(false) }
    var startConfirm by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var stopConfirm by remember { mutableStateOf(false) }
    // With the "skip" strategy, photos that already have a note are not counted.
    val count = state.photos.count { strategy != "skip" || it.noteText.isBlank() }
    val budget = batchBudget(count, state.options)
    // Starting needs an idle controller plus either consent that is not required or already
    // confirmed, or rules set by an earlier confirmed start. With a null consent, only rules can
    // enable it.
    val canStart = !state.busy && !state.running &&
        (state.consent?.consent?.let { !it.required || it.confirmed } == true || rules)
    BatchSurface(embedded, { deleteConfirm = null; controller.hide() }) {
        // A row still needing review takes priority. The first such row opens the _order
        // confirmation with its cid and position (0 if absent) instead of the start dialog.
        val start = {
            val first = items.firstOrNull { it.getString("state") == "needs_review" }
            if (first != null) {
                deleteConfirm = Triple("_order", first.getString("cid"), first.optInt("position", 0))
            } else {
                startConfirm = count to mode
            }
        }
        BatchCard(
            defaultSeed = state.defaultSeed,
            holdSeed = state.holdSeed,
            photos = state.photos,
            preparing = state.preparing,
            inputId = state.inputId,
            lastSeed = state.lastModifiedPhotoKey,
            daily = state.options.perDayPhotoLimit,
            photoByKey = photoByKey,
            noteMode = strategy,
            runningBudget = budget,
            reviewResults = reviewResults,
            onLogin = onLogin,
            onBuy = onBuy,
            onRecharge = onRecharge,
            closeEnabled = true,
            totalPhotos = count,
            running = state.running,
            done = computedDone,
            currentIndex = state.currentIndex,
            currentTitle = state.currentTitle,
            currentState = state.currentState,
            pauseReason = state.pauseReason,
            result = state.result,
            error = state.error,
            consent = state.consent,
            items = items,
            input = input,
            mode = mode,
            reviewEnabled = canStart,
            trustConfirmed = readerEnabled,
            reviewState = interactions,
            reviewUndo = reviewUndo,
            speech = speech,
            announcement = state.lastModifiedPhotoKey ?: state.announcement,
            expandedKey = expanded,
            onMode = { mode = it },
            onInput = { input = it },
            onStart = start,
            onStop = { stopConfirm = true },
            onSingle = { photo ->
                controller.hide()
                onSingle(photo)
            },
            onDelete = { key, id -> deleteConfirm = Triple("delete", key, id) },
            onTime = { key, id -> deleteConfirm = Triple("time", key, id) },
            onTitle = { key, id, title ->
                scope.launch {
                    // A successful title correction keeps its result as a one-step undo for that
                    // key and id, replacing any earlier undo.
                    runCatching { controller.correctTitle(key, id, title) }.onSuccess { reviewUndo = BatchResultUndo(key, id, it) }
                        .onFailure { Snackbar.show(root, reason("体验金支持一键修正", it)) }
                }
            },
            onUndo = {
                reviewUndo?.let { saved ->
                    scope.launch {
                        // The undo is cleared on failure as well as on success, so a restore is
                        // offered at most once.
                        runCatching { controller.restoreReview(saved) }.onSuccess { reviewUndo = null }.onFailure {
                            reviewUndo = null
                            Snackbar.show(root, reason("原事务已处理，未覆盖", it))
                        }
                    }
                }
            },
            onOrder = { photo -> deleteConfirm = Triple("_order", photo, -1) },
            onInteract = { name, target ->
                if (interactionShowsPending("$name:$target")) Haptics.press(root)
                scope.launch {
                    // valueOf throws for a name that is not a ReviewInteractionKind constant, and
                    // runCatching turns that into the failure snackbar. The success text
                    // re-evaluates interactionShowsPending after the call, so it can differ from
                    // the check that chose the haptic press.
                    runCatching { controller.interactReview(ReviewInteractionKind.valueOf(name), target) }
                        .onSuccess { Snackbar.show(root, if (interactionShowsPending("$name:$target")) "已开始整理，展示实得积分" else "整理记录已收起") }
                        .onFailure { Snackbar.show(root, reason("整理次数不足，继续写入失败未记录", it)) }
                }
            },
            onUnavailable = { Snackbar.show(root, "积分不足；本次没有写入，未消费整理次数") },
            onBatchTickets = { key, primary -> StartupMessageQueue.onSuccess { controller.convertBatchTickets(key, primary) } },
            onSpeech = { controller.testSpeech(it) },
            onOpenDetails = onSingle
        )
        // Destructuring the pending triple draws one dialog whose text and confirm action both
        // switch on the action name. Any name other than time, _order and all-time deletes the
        // candidate.
        deleteConfirm?.let { (action, photo, id) ->
            AlertDialog(onDismissRequest = { deleteConfirm = null }, confirmButton = {
                TextButton(onClick = {
                    deleteConfirm = null
                    scope.launch {
                        runCatching {
                            // The _order branch passes the position before the photo key, the
                            // reverse of applyTime's argument order.
                            when (action) {
                                "time" -> controller.applyTime(photo, id)
                                "_order" -> controller.correctOrderSpecific(id, photo)
                                "all-time" -> {
                                    var failed = 0
                                    // items is the list captured when this composition ran and is
                                    // not re-read after each call. Each eligible row (saved, ready
                                    // or conflict with a non-blank draft) is applied in its own
                                    // runCatching, so one failure does not stop the rest.
                                    items.forEach { row ->
                                        if (row.getString("state") in setOf("saved", "ready", "conflict") && row.optString("draft").isNotBlank()) {
                                            runCatching { controller.applyTime(row.getString("cid"), row.optInt("position", 0)) }.onFailure { failed++ }
                                        }
                                    }
                                    // error throws IllegalStateException, which the outer
                                    // runCatching turns into the failure snackbar. For example,
                                    // four eligible rows with one failing still apply three times,
                                    // then report failure rather than the success message.
                                    if (failed > 0) error("$failed 张没有同时通过版本和回执确认，状态已刷新。")
                                }
                                else -> controller.deleteCandidate(photo, id)
                            }
                        }.onSuccess {
                            val message = when (action) { "time" -> "已把草稿时间应用到原文"; "_order" -> "已校正顺序"; "all-time" -> "已处理"; else -> "原草稿已删除，可重新导入" }
                            Snackbar.show(root, message)
                        }.onFailure { Snackbar.show(root, reason("操作", it)) }
                    }
                }) { Text("确认") }
            }, dismissButton = { TextButton(onClick = { deleteConfirm = null }) { Text("取消") } },
                title = { Text("确认操作") }, text = {
                    Text(when (action) {
                        "time" -> "把该草稿时间覆盖到原照片；其他内容保持不变。"
                        "all-time" -> "把全部可应用的草稿时间覆盖到原照片；其他内容保持不变。"
                        "_order" -> "将当前顺序保存为可重复校正的照片列表。"
                        else -> "仅删除该草稿；导入账出现「删除导入草稿」审计。"
                    })
                })
        }
    }
    // Confirming also sets rules, which keeps canStart true for later starts even while consent
    // stays required and unconfirmed. first is the counted photos and second is the chosen mode.
    startConfirm?.let { (first, second) ->
        AlertDialog(
            onDismissRequest = { startConfirm = null },
            confirmButton = {
                TextButton(onClick = {
                    startConfirm = null
                    rules = true
                    controller.start(strategy, first, second)
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { startConfirm = null }) { Text("取消") } },
            title = { Text("开始整理") },
            text = { Text("本次将整理 $first 张照片，共 ${state.photos.size} 张。") }
        )
    }
    if (stopConfirm) {
        // The saved count reads the record's raw items array with optString, so rows without a
        // state are simply not counted. It uses the same filter as all-time: saved, ready or
        // conflict with a non-blank draft.
        val saved = state.record?.getJSONArray("items")?.objects().orEmpty()
        val savedCount = saved.count { it.optString("state") in setOf("saved", "ready", "conflict") && it.optString("draft").isNotBlank() }
        // Only a confirm button is given, so closing without stopping happens through
        // onDismissRequest. The test tag lets UI tests find this dialog.
        AlertDialog(
            onDismissRequest = { stopConfirm = false },
            confirmButton = { TextButton(onClick = { stopConfirm = false; controller.stop() }) { Text("停止") } },
            title = { Text("停止整理？") },
            text = { Text("已按额度保存的 $savedCount 条草稿不会删除；默认需登录请求后端取消；未显示接口和测试模式不承诺已取消未执行任务已被服务器层阻止。") },
            modifier = Modifier.testTag("batch-stop-confirmation")
        )
    }
}
