/*
 * Renders one photo as a clickable, long-clickable entry whose layout depends on whether a media
 * grid is provided through a composition local. One spoken description is built for the whole
 * entry: PhotoListRules supplies the main label from the number, the photo and the speech
 * settings, then status and error are appended. Each visual child clears its own semantics, so
 * only that combined description is announced.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.components.LocalMediaGrid
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.thumbnailShape

// This file holds part of the photo screen: the tile composable that shows
// one photo with its number, selection mark, note and accessibility label.
@Composable
fun BlackPhotoTile(
    photo: PhotoItem,
    number: Int,
    speech: MediaSpeechSettings,
    multi: Boolean,
    selected: Boolean,
    description: String,
    actions: List<CustomAccessibilityAction>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    status: String = "",
    error: String = "",
) {
    // True inside a media grid, where the tile becomes a square cell and the text column is
    // dropped.
    val inMediaGrid = LocalMediaGrid.current
    // A non-blank description replaces the photo's note for the label, while a blank one keeps
    // noteText. Selection is passed only in multi mode; otherwise null is passed.
    val label = PhotoListRules.accessibilityLabel(number, photo.copy(noteText = description.ifBlank { photo.noteText }), if (multi) selected else null, speech)
    // Blank parts are filtered out before joining with a full-width comma, so label "A", empty
    // status and error "B" give "A，B".
    EchoInteractiveRow(
        contentDescription = listOf(label, status, error).filter { it.isNotBlank() }.joinToString("，"),
        selected = selected,
        accessibilityActions = actions,
        onClick = onClick,
        onLongClick = onLongClick,
    ) {
        // Grid tiles fill the cell as a square; list rows use a fixed thumbnail.
        Box(
            modifier = if (inMediaGrid) Modifier.fillMaxWidth().aspectRatio(1f) else Modifier.size(80.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image gets no description of its own because the enclosing row already carries
            // the full label.
            AsyncImage(
                model = photo.contentUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(thumbnailShape).background(EchoTimePalette.thumbnail),
                contentScale = ContentScale.Crop,
            )
            // The check mark or circle appears only on grid tiles in multi mode.
            if (inMediaGrid && multi) {
                Text(
                    if (selected) "✓" else "○",
                    modifier = Modifier.align(Alignment.TopEnd).background(EchoTimePalette.surfaceRaised).padding(4.dp).clearAndSetSemantics {},
                )
            }
        }
        if (!inMediaGrid) {
            // weight(1f) gives the text column the row width left after the 80 dp thumbnail.
            Column(Modifier.weight(1f).padding(start = 12.dp).clearAndSetSemantics {}, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("图片$number", style = MaterialTheme.typography.titleMedium)
                if (photo.noteText.isNotBlank()) Text(photo.noteText)
                if (description.isNotBlank()) Text(description)
                if (status.isNotBlank()) Text(status)
                if (error.isNotBlank()) Text(error)
            }
        }
    }
}
