/*
 * Provides small shared pieces for the AI result screens: haptic ticks, a back button, a follow-up
 * question page and the action list under a description. The composables keep no state of their
 * own. The draft, the pending question, the sending flag, the scroll position and the error all
 * come from the caller, and every action goes back through a callback. The question page stacks a
 * fixed header, a scrolling history and an input row, and it locks input while a question is being
 * sent.
 */
package com.soltevik.echotime.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.data.ai.AiTaskResponse
import com.soltevik.echotime.ui.components.AccessibleButtonTone
import com.soltevik.echotime.ui.components.AccessibleTextButton
import com.soltevik.echotime.ui.components.HeaderRow

// Short haptic ticks; performHapticFeedback needs no permission.
object Haptics {
    fun press(view: View) {
        // The Boolean result of performHapticFeedback is discarded, so a device or setting that
        // gives no feedback simply stays silent.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}

/**
 * Sending a question uses the same short tick as a key press.
 */
fun vibrateQuestionSent(view: View) = Haptics.press(view)

fun vibrateAnswerCompleted(view: View) {
    // A completed answer uses the CONFIRM pattern, which differs from the key tick used when the
    // question is sent.
    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
}

@Composable
fun PageBackButton(onClick: () -> Unit) {
    // The label is fixed; the caller decides what going back does.
    TextButton(onClick = onClick) { Text("返回") }
}

// The follow-up page of a result: earlier questions with their answers, the one being sent, and
// the question field.
@Composable
fun PhotoQuestionContent(
    response: AiTaskResponse?,
    draft: String,
    pending: String?,
    sending: Boolean,
    hasPending: Boolean,
    scrollState: ScrollState,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
    error: String?,
) {
    // Only the middle column takes weight(1f), so the header and the input row keep their natural
    // height and only the history scrolls.
    Column(Modifier.fillMaxSize()) {
        HeaderRow(title = "继续提问") { PageBackButton(onClick = onBack) }
        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // moves with it.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scrollState).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null response or a null questions list shows no earlier questions. An item whose
            // answer is still null shows "正在回答" in its place.
            response?.questions?.forEach { item ->
                Text("问：${item.question}", style = MaterialTheme.typography.titleSmall)
                // Only the answer is selectable for copying; the question text is not.
                SelectionContainer { Text(item.answer ?: "正在回答") }
            }
            // A question not yet listed in the response is shown until the answer arrives.
            if (pending != null && !hasPending) {
                Text("问：$pending", style = MaterialTheme.typography.titleSmall)
                // The status line shows only while sending. If sending ends with the question
                // still not listed, it stays on screen with no status, and any error appears below
                // it.
                if (sending) Text("正在回答")
            }
            error?.let {
                // The error is announced politely when it appears or changes.
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is disabled while sending, so the draft cannot change during a send. Every
            // edit goes to onDraftChange, because the caller owns the draft.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                label = { Text("问题") },
                enabled = !sending,
            )
            // A whitespace-only draft such as "  " keeps send disabled, just like an empty one.
            AccessibleTextButton("发送", "发送问题", enabled = !sending && draft.isNotBlank(), onClick = onSend)
        }
    }
}

// Actions under an AI description: save as note (append or replace), copy, follow-up question, back.
@Composable
fun AiDescriptionResultActions(
    saveEnabled: Boolean,
    onAppend: () -> Unit,
    onSave: () -> Unit,
    onCopy: () -> Unit,
    onAsk: () -> Unit,
    onBack: () -> Unit,
    readOnly: Boolean,
    canSave: Boolean,
    canAsk: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both save buttons need !readOnly and canSave to appear at all. saveEnabled only greys
        // them out.
        if (!readOnly && canSave) {
            AccessibleTextButton("保存为备注", "保存为备注", enabled = saveEnabled, onClick = onSave, modifier = Modifier.fillMaxWidth())
            AccessibleTextButton("追加到备注", "追加到备注", enabled = saveEnabled, onClick = onAppend, tone = AccessibleButtonTone.Secondary, modifier = Modifier.fillMaxWidth())
        }
        // Copy and back are always present, whatever readOnly, canSave or canAsk say.
        AccessibleTextButton("复制结果", "复制结果", onClick = onCopy, tone = AccessibleButtonTone.Secondary, modifier = Modifier.fillMaxWidth())
        if (canAsk) {
            // The follow-up entry appears only when canAsk is true.
            AccessibleTextButton("继续提问", "继续提问", onClick = onAsk, tone = AccessibleButtonTone.Secondary, modifier = Modifier.fillMaxWidth())
        }
        AccessibleTextButton("返回列表", "返回列表", onClick = onBack, tone = AccessibleButtonTone.Secondary, modifier = Modifier.fillMaxWidth())
    }
}
