/*
 * Renders a full-screen detail for one photo: the image, its note and any error, and, once a
 * review result exists, the result's detail text above an editable draft field. The draft is held
 * locally and passed back through onSave with a flag set by whichever button is pressed. A small
 * helper writes a whole key set into a Compose MutableState.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.soltevik.echotime.domain.model.PhotoItem

// Detail view of one photo: image, note, error, review detail with an editable
// draft, and buttons to save the draft as excluded or included.
@Composable
internal fun BlackPhotoDetail(
    photo: PhotoItem,
    number: Int,
    result: BlackReview?,
    error: String,
    onBack: () -> Unit,
    onSave: (String, Boolean) -> Unit,
) {
    // Keyed on the photo key and the result's draft, so opening another photo or getting a new
    // draft resets the field and drops unsaved edits; a null result or draft starts it empty.
    var text by remember(photo.photoKey, result?.draft) { mutableStateOf(result?.draft ?: "") }
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        TextButton(onClick = onBack) { Text("返回") }
        // The weight gives this scroll area only the space between the back button and the bottom
        // row, so the buttons stay on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The description uses the passed number rather than the photo key, e.g. number 3
            // gives "图片3".
            AsyncImage(
                model = photo.contentUri,
                contentDescription = "图片$number",
                modifier = Modifier.fillMaxWidth().height(320.dp),
                contentScale = ContentScale.Fit,
            )
            if (photo.noteText.isNotBlank()) Text(photo.noteText)
            if (error.isNotBlank()) Text(error)
            if (result != null) {
                Text(result.detail)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("文案") },
                )
            }
        }
        if (result != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Both buttons stay disabled while the draft is blank or whitespace-only; the flag
                // is false here and true on the other button.
                Button(onClick = { onSave(text, false) }, enabled = text.isNotBlank()) {
                    Text("不纳入")
                }
                Button(onClick = { onSave(text, true) }, enabled = text.isNotBlank()) {
                    Text("纳入")
                }
            }
        }
    }
}

/**
 * Assigning through value replaces the whole set, so observers of this state recompose with the
 * complete new set.
 */
internal fun setSelectedKeys(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}
