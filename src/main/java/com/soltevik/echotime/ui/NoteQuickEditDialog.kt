/*
 * Holds the editor text and cursor in saveable state, so they survive recreation. The save, clear
 * and cancel buttons each read or reset that state, and all of them, plus closing from outside the
 * dialog, are blocked while busy is true. Every button label and the field's line limits come from
 * NoteEditRules.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.soltevik.echotime.domain.rules.NoteEditRules
import com.soltevik.echotime.domain.rules.NotePreviewRules
import com.soltevik.echotime.ui.theme.EchoTimePalette

/**
 * The note editor of a photo or a result. With append the field starts empty and what is typed
 * goes after the existing note, which is shown above it; otherwise the field holds the note, with
 * the cursor after it. onSave gets the text as typed; busy blocks a second save, and error shows
 * why the last one failed.
 */
@Composable
fun NoteQuickEditDialog(
    title: String,
    initialText: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    append: Boolean,
    busy: Boolean,
    error: String?,
) {
    // start only seeds the first state. rememberSaveable has no keys here, so a later change to
    // initialText or append does not reset text already typed.
    val start = if (append) "" else initialText
    // TextFieldValue.Saver keeps both the text and the selection, so the cursor position also
    // survives recreation.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // A TextRange built from one index is a collapsed cursor with nothing selected.
        mutableStateOf(TextFieldValue(start, TextRange(NoteEditRules.initialCursorPosition(start))))
    }
    val (clearLabel, cancelLabel) = NoteEditRules.secondaryActionLabels()
    // While busy, a back press or a tap outside is ignored, so the dialog cannot close during a
    // save.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title, Modifier.semantics { heading() }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (append) {
                    // The existing note is passed through NotePreviewRules.displayText and is only
                    // shown. It never enters value, so it is not part of what onSave receives.
                    Text("现有备注：${NotePreviewRules.displayText(initialText)}", color = EchoTimePalette.textSecondary)
                }
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    label = { Text("备注") },
                    minLines = NoteEditRules.editorMinLines(),
                    maxLines = NoteEditRules.editorMaxLines(),
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let {
                    // A polite live region makes screen readers read a new or changed error
                    // without cutting off current speech.
                    Text(it, color = EchoTimePalette.danger, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(value.text) }, enabled = !busy) { Text(NoteEditRules.primaryActionLabel()) }
        },
        dismissButton = {
            Row {
                // Clear empties the field and puts the cursor at 0 without saving. Saving
                // afterwards passes "" to onSave.
                TextButton(onClick = { value = TextFieldValue("") }, enabled = !busy) { Text(clearLabel) }
                // Cancel does not pass the typed text anywhere.
                TextButton(onClick = onDismiss, enabled = !busy) { Text(cancelLabel) }
            }
        },
    )
}
