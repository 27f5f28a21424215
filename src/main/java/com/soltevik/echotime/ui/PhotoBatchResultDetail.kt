/*
 * Shows one batch photo's AI recognition result with its note, and lets the user save the
 * recognised text into the note, copy it, or move to a follow-up question page. Per-photo state
 * lives in controller.interactions: the screen reads its notes, results, drafts, loading, sending
 * and errors maps by the photo key and calls load, save, draft and ask on it. Local remembered
 * flags hold the current page, dialog visibility and save progress. Back navigation leaves the
 * "ask" page for the result view, unless the screen was opened straight into an action.
 */
package com.soltevik.echotime.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.ui.components.HeaderRow
import com.soltevik.echotime.ui.theme.EchoTimePalette
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PhotoBatchResultDetail(
    controller: PhotoBatchController,
    item: JSONObject,
    photo: PhotoItem?,
    initialAction: String = "",
    onBack: () -> Unit,
) {
    // getString throws if the item has no "key". The key indexes every interactions map and scopes
    // the keyed remember blocks below.
    val key = item.getString("key")
    val interactions by controller.interactions.state.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    val readerActive = rememberBatchReaderEnabled()
    // An empty page is the result view and "ask" is the question view. Keying on key resets the
    // page to initialAction when another photo is shown.
    var page by remember(key) { mutableStateOf(initialAction) }
    // The controller's saved note takes precedence over the photo's own noteText, and an empty
    // string is used when neither exists.
    val noteText = interactions.notes[key] ?: photo?.noteText ?: ""
    var noteEditor by remember(key) { mutableStateOf(false) }
    var confirmReplace by remember(key) { mutableStateOf(false) }
    // Unlike the flags above, savingNote and noteError are not keyed on key, so they keep their
    // values if the key changes while this composable stays in place.
    var savingNote by remember { mutableStateOf(false) }
    var noteError by remember { mutableStateOf("") }
    val response = interactions.results[key]

    // Keyed on the photo key and the result's taskId, so a new photo or result replaces the draft
    // with its noteDraft, or the item's "draft" when there is none.
    var noteDraft by remember(key, response?.taskId) {
        mutableStateOf(response?.result?.noteDraft ?: item.optString("draft"))
    }
    // Falls back to 1 when the item carries no "number".
    val photoNumber = item.optInt("number", 1)
    val imageDescription = "\u56fe\u7247$photoNumber\uff0c${noteText.ifBlank { "\u672a\u6dfb\u52a0\u5907\u6ce8" }}"

    // If the screen opened with initialAction "" and the user went to "ask", back returns to the
    // result view. If it opened with initialAction "ask", back leaves through onBack, because
    // there is no result view to return to.
    val moveBack: () -> Unit = {
        if (page.isNotEmpty() && initialAction.isEmpty()) page = "" else onBack()
    }

    // Ignored while a save is still running; clears the replace prompt and error on success.
    fun save(text: String, append: Boolean = false) {
        // Drops a second tap while a save runs. Setting the flag before launch also disables the
        // save actions on the next recomposition.
        if (savingNote) return
        savingNote = true
        scope.launch {
            try {
                // The append flag decides whether the draft is added to the existing note or
                // replaces it. The confirmation prompt is closed only after this call returns
                // without throwing.
                controller.interactions.save(key, text, append)
                confirmReplace = false
                noteError = ""
            } catch (e: Exception) {
                noteError = e.message ?: "备注保存失败。"
            } finally {
                savingNote = false
            }
        }
    }

    // Does nothing when the clipboard service is unavailable.
    fun copy(text: String) {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("识别结果", text))
    }

    // System back follows the same path as the on-screen back buttons.
    BackHandler { moveBack() }

    // Results are loaded only for items with a non-blank taskId. The effect runs again when either
    // the key or the taskId changes.
    LaunchedEffect(key, item.optString("taskId")) {
        if (item.optString("taskId").isNotBlank()) controller.interactions.load(key)
    }

    if (noteEditor) {
        PhotoBatchNoteEditorDialog(
            controller = controller,
            key = key,
            onDismiss = { noteEditor = false },
        )
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // The window title used by accessibility services follows the page, so it changes when the
        // user switches to "ask".
        val currentTitle = if (page == "ask") "\u7ee7\u7eed\u63d0\u95ee" else "\u56fe\u7247$photoNumber"
        WindowAccessibilityTitle(currentTitle, true)

        // The ask page gets moveBack through PhotoQuestionContent's onBack, so the shared header
        // is drawn only on the result view.
        if (page != "ask") {
            HeaderRow(title = "\u56fe\u7247$photoNumber") {
                PageBackButton(onClick = moveBack)
            }
        }

        when {
            page == "ask" -> {
                val listState = rememberScrollState()
                val sending = interactions.sending.contains(key)
                // Holds the previous sending value. "Answer complete" is announced and vibrated
                // only on a true-to-false change with no error for the key. A first composition
                // with sending false therefore stays silent.
                var wasSending by remember { mutableStateOf(false) }
                LaunchedEffect(sending) {
                    when {
                        sending -> view.announceForAccessibility("正在回答")
                        wasSending && interactions.errors[key] == null -> {
                            view.announceForAccessibility("回答完成")
                            vibrateAnswerCompleted(view)
                        }
                    }
                    wasSending = sending
                }
                // Scrolls to the bottom when sending starts or stops, or when the number of
                // questions changes.
                LaunchedEffect(sending, response?.questions?.size) {
                    listState.animateScrollTo(listState.maxValue)
                }
                val errorMessage = interactions.errors[key]
                PhotoQuestionContent(
                    response = response,
                    draft = interactions.drafts[key].orEmpty(),
                    pending = interactions.pendingQuestions[key],
                    sending = sending,
                    hasPending = response?.questions?.any {
                        // True when any question carries the pending client request id recorded
                        // for this key.
                        it.clientRequestId == interactions.pendingRequestIds[key]
                    } == true,
                    scrollState = listState,
                    onDraftChange = { controller.interactions.draft(key, it) },
                    onSend = {
                        if (!sending && interactions.drafts[key].orEmpty().isNotBlank()) {
                            vibrateQuestionSent(view)
                            controller.interactions.ask(key)
                        }
                    },
                    onBack = moveBack,
                    error = errorMessage,
                )
            }

            else -> {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    if (photo != null) {
                        // The box is square, with its height kept between 160 and 360 dp.
                        Box(Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 360.dp).aspectRatio(1f)) {
                            AsyncImage(
                                photo.contentUri,
                                if (readerActive) null else imageDescription,
                                Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                            if (readerActive) {
                                BatchAccessibilityTarget(
                                    label = imageDescription,
                                    clickLabel = "\u4fee\u6539\u5907\u6ce8",
                                    requestFocus = false,
                                    onClick = if (noteEditor) null else ({ noteEditor = true }),
                                    modifier = Modifier.matchParentSize(),
                                )
                            }
                        }
                        Surface(
                            Modifier.fillMaxWidth().then(if (readerActive) Modifier.clearAndSetSemantics {} else Modifier.clickable { noteEditor = true }),
                            shape = MaterialTheme.shapes.medium,
                            color = EchoTimePalette.surfaceAlt,
                        ) { Text(noteText.ifBlank { "添加备注" }, Modifier.padding(16.dp)) }
                    } else {
                        Text("原图片暂不可访问，可能已删除或未授权。")
                    }
                    item.optString("error").takeIf { it.isNotBlank() }?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    Text(
                        "AI 识别",
                        Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Uses the response's description when it is non-blank, and otherwise the
                    // item's "detail", which may be empty.
                    val description = response?.batchDescription()?.takeIf { it.isNotBlank() }
                        ?: item.optString("detail")
                    if (description.isNotBlank()) {
                        SelectionContainer { Text(description) }
                    }
                    if (interactions.loading.contains(key)) {
                        CircularProgressIndicator()
                    }
                    interactions.errors[key]?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                        // Retry calls load again for the same key. The error stays visible until
                        // the interactions state clears it.
                        TextButton(onClick = { controller.interactions.load(key) }) { Text("重试") }
                    }
                    // Save, copy and ask actions appear only when there is recognised text to act
                    // on.
                    if (description.isNotBlank()) {
                        if (photo != null) {
                            OutlinedTextField(
                                value = noteDraft,
                                onValueChange = { noteDraft = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("备注草稿") },
                                minLines = 2,
                            )
                        }
                        // The first argument enables the save actions only when no save is running
                        // and the draft has text.
                        AiDescriptionResultActions(
                            !savingNote && noteDraft.isNotBlank(),
                            { save(noteDraft, append = true) },
                            {
                                // An existing note is only replaced after confirmation.
                                if (noteText.isBlank()) save(noteDraft) else confirmReplace = true
                            },
                            { copy(description) },
                            { page = "ask" },
                            onBack,
                            false,
                            photo != null,
                            response?.status == "succeeded",
                        )
                    }
                    if (noteError.isNotBlank()) {
                        Text(noteError, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }

    }

    // The confirm button replaces the note (append = false). A successful save clears
    // confirmReplace, which closes this dialog, and a failure leaves it open with noteError set.
    if (confirmReplace) {
        AlertDialog(
            onDismissRequest = { confirmReplace = false },
            title = { Text("覆盖备注", Modifier.semantics { heading() }) },
            text = {
                Text("现有备注可能来自直接编辑或继续提问。继续保存会用当前内容替换原备注。")
            },
            confirmButton = {
                TextButton(onClick = { save(noteDraft) }, enabled = !savingNote) { Text("覆盖保存") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReplace = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Reads the photo's current note first, and shows nothing while that read is pending. Once the
 * note arrives, NoteQuickEditDialog edits it and saves the result as a replacement. If the read
 * fails before any text has loaded, an error dialog offers a retry.
 */
@Composable
fun PhotoBatchNoteEditorDialog(
    controller: PhotoBatchController,
    key: String,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A null value means the note has not been read yet. Keying on key forces a fresh read for
    // another photo.
    var initialText by remember(key) { mutableStateOf<String?>(null) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Each increment restarts the LaunchedEffect below, which reads the note again.
    var retryToken by remember { mutableIntStateOf(0) }
    LaunchedEffect(key, retryToken) {
        try {
            initialText = controller.interactions.currentNote(key)
            error = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that a key change or leaving the composition is not
            // shown as an error.
            if (e is CancellationException) throw e
            error = e.message ?: "暂时无法读取备注。"
        }
    }
    val initial = initialText
    // After the note has loaded, a later save failure appears inside the edit dialog through its
    // error argument and does not replace it.
    if (initial != null) {
        NoteQuickEditDialog(
            "修改备注",
            initial,
            onDismiss,
            { text ->
                if (!busy) {
                    // Set before launch so that repeated confirms cannot start parallel saves.
                    busy = true
                    scope.launch {
                        try {
                            controller.interactions.save(key, text, false)
                            // The dialog closes only after a successful save, and a failed save
                            // keeps it open with the message.
                            onDismiss()
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            error = e.message ?: "备注保存失败。"
                        } finally {
                            busy = false
                        }
                    }
                }
            },
            false,
            busy,
            error,
        )
    } else if (error != null) {
        // Reached only when the note could not be read. Retry sends control back to the read
        // above.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("无法编辑备注", Modifier.semantics { heading() }) },
            text = { Text(error!!) },
            confirmButton = { TextButton(onClick = { retryToken += 1 }) { Text("重试") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        )
    }
}
