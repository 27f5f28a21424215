/*
 * Builds one row of a video list and its screen-reader actions. The poster loads in the
 * background, the row gets a single spoken label, and the visible texts are hidden from screen
 * readers. The custom actions map each label from AccessibilityActionRules to a callback; note and
 * share first check that the file still opens.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.VideoItem
import com.soltevik.echotime.domain.rules.AccessibilityActionRules
import com.soltevik.echotime.domain.rules.PhotoListRules
import com.soltevik.echotime.domain.rules.VideoListRules
import com.soltevik.echotime.ui.components.EchoInteractiveRow
import com.soltevik.echotime.ui.theme.EchoTimePalette
import com.soltevik.echotime.ui.theme.mediaThumbnailSize
import com.soltevik.echotime.ui.theme.thumbnailShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One video of a list: poster, number, time, duration and note. Screen readers hear the label of
 * VideoListRules, in the order and with the fields the speech settings choose; in multi-select it
 * starts with the selection state.
 */
@Composable
internal fun VideoRow(
    number: Int,
    video: VideoItem,
    speechSettings: MediaSpeechSettings,
    multiSelect: Boolean,
    selected: Boolean,
    accessibilityActions: List<CustomAccessibilityAction>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Read during composition, because the producer coroutine below cannot read composition locals
    // itself.
    val context = LocalContext.current
    // Keyed on contentUri, so a different video cancels the running load and starts a new one.
    // Until the first load ends the value is null.
    val thumbnail by produceState<ImageBitmap?>(null, video.contentUri) {
        // The load runs on the IO threads, keeping file and decode work off the main thread. Its
        // result, null included, becomes the thumbnail.
        value = withContext(Dispatchers.IO) { VideoThumbnailLoader(video, context).invoke(this) }
    }
    // Outside multi-select, selected is passed as null so the label leaves out the selection
    // state. The row's own selected flag is true only when both values are true.
    EchoInteractiveRow(
        contentDescription = VideoListRules.accessibilityLabel(
            number = number,
            video = video,
            selected = if (multiSelect) selected else null,
            speechSettings = speechSettings,
        ),
        selected = multiSelect && selected,
        accessibilityActions = accessibilityActions,
        onClick = onClick,
        onLongClick = onLongClick,
    ) {
        // No content description: the row label speaks for the whole row.
        Box(Modifier.size(mediaThumbnailSize).clip(thumbnailShape).background(EchoTimePalette.thumbnail)) {
            // While the thumbnail is null only the coloured box shows; Crop fills the square
            // without stretching the poster.
            thumbnail?.let { Image(it, contentDescription = null, modifier = Modifier.size(mediaThumbnailSize), contentScale = ContentScale.Crop) }
        }
        // clearAndSetSemantics {} removes these texts from the accessibility tree, so a screen
        // reader does not read them again after the row label. weight(1f) gives the column the
        // width the poster leaves.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp).clearAndSetSemantics {},
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("视频$number", style = MaterialTheme.typography.titleMedium, color = EchoTimePalette.textPrimary)
            Text(VideoListRules.displayTime(video), color = EchoTimePalette.textSecondary)
            Text("时长：${VideoListRules.durationText(video.durationMillis)}", color = EchoTimePalette.textSecondary)
            // The note line appears only when the summary is non-empty, so a video without a note
            // shows three lines.
            PhotoListRules.noteSummary(video.noteText).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = EchoTimePalette.textPrimary)
            }
        }
    }
}

/**
 * The row's custom actions, in the order of AccessibilityActionRules. None while multi-select is
 * on, where a tap selects. Actions whose screens belong to other parts of the app (AI,
 * collections) are left out here.
 */
internal fun videoAccessibilityActions(
    collectionMode: Boolean,
    multiSelectState: MutableState<Boolean>,
    collectionId: Long?,
    viewModel: EchoTimeViewModel,
    scope: CoroutineScope,
    onShowInfoDialog: (String, () -> Unit) -> Unit,
    navController: NavHostController,
    sourceId: String,
    onRequestShare: (VideoItem) -> Unit,
    removeSingleConfirmState: MutableState<VideoItem?>,
    onRequestDelete: (VideoItem) -> Unit,
    video: VideoItem,
): List<CustomAccessibilityAction> {
    // Returning no actions lets a tap do the selecting, with nothing else offered in multi-select.
    if (videoListMultiSelect(multiSelectState)) return emptyList()
    // mapNotNull keeps the order of the rules' labels and drops any label whose action is null:
    // unknown labels, and 移除 outside a collection. Note and share run through validateSingleVideo,
    // so a missing file brings up the info dialog instead.
    return AccessibilityActionRules.videoItemActions(collectionMode).mapNotNull { label ->
        val action: (() -> Unit)? = when (label) {
            "备注" -> {
                { validateSingleVideo(scope, viewModel, onShowInfoDialog, video) { navController.navigate(videoRoute(sourceId, it.videoKey, "note")) } }
            }
            "分享" -> {
                { validateSingleVideo(scope, viewModel, onShowInfoDialog, video) { onRequestShare(it) } }
            }
            "移除" -> if (collectionId != null) {
                { removeSingleConfirmState.value = video }
            } else {
                // With no collection id there is nothing to remove the video from, so the action
                // is dropped even if the rules list it.
                null
            }
            "删除" -> {
                { onRequestDelete(video) }
            }
            else -> null
        }
        // Returning true tells the accessibility framework the action was handled.
        action?.let { run -> CustomAccessibilityAction(label) { run(); true } }
    }
}
