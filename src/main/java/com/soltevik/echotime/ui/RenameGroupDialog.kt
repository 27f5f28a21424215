/*
 * Shows a dialog for renaming a group, whose label text is built from kind. The remembered field
 * value, error message and saving flag are shared by the save routine and the dialog's controls.
 * save runs onSave in a coroutine, then either calls onSaved or turns the result into an inline
 * error. While a save is in flight, the saving flag locks the field, both buttons and outside
 * dismissal.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.soltevik.echotime.data.repository.RenameGroupResult
import com.soltevik.echotime.ui.components.AccessibleTextButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
internal fun RenameGroupDialog(
    kind: String,
    initialName: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> RenameGroupResult,
    onSaved: () -> Unit
) {
    // Selecting the whole initial name lets the first keystroke replace it rather than append to
    // it.
    val name = remember { mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length))) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so focus is requested only once, when the dialog first enters composition.
    LaunchedEffect(Unit) { requester.requestFocus() }
    fun save() {
        // Guards against a second onSave while one is pending, since both the confirm button and
        // the keyboard's Done action call save.
        if (saving.value) return
        saving.value = true
        scope.launch {
        error.value = try {
            // The confirm button is disabled for blank text, but Done is not, so input such as "
            // " can still return EmptyName here.
            when (onSave(name.value.text)) {
                RenameGroupResult.EmptyName -> "请输入${kind}名称"
                RenameGroupResult.DuplicateName -> "已存在同名${kind}。"
                RenameGroupResult.NotFound -> "${kind}已不存在。"
                RenameGroupResult.Renamed -> { onSaved(); null }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope, as when the dialog leaves composition, is
                // not shown as a failure message.
                throw e
            } catch (_: Exception) {
                "重命名失败，请重试。"
            } finally {
                // Runs on success, failure and cancellation, so the controls never stay locked.
                saving.value = false
            }
        }
    }
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = { AccessibleTextButton("保存", "保存", onClick = ::save, enabled = !saving.value && name.value.text.isNotBlank()) },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving.value) { Text("取消") } },
        title = { Text("重命名$kind") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any edit clears the previous error, so it only describes the last save attempt.
                TextField(name.value, { name.value = it; error.value = null }, Modifier.fillMaxWidth().focusRequester(requester), enabled = !saving.value, singleLine = true, label = { Text("${kind}名称") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { save() }))
                // The polite live region lets screen readers announce the error without cutting
                // off current speech.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            }
        }
    )
}
