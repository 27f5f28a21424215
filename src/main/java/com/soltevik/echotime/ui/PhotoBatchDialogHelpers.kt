/*
 * Supplies fixed text labels for the batch panel's buttons, a back-press rule for the result
 * detail, and a scrollable body that lists funding and results. The back rule reads and writes the
 * shared page state. With a sub-page open and no initial action, it resets the page to an empty
 * string; otherwise it calls onBack. The body takes the current screen state, indexes its photos
 * by key, then shows the budget summary followed by one row per batch result in record order.
 */
package com.soltevik.echotime.ui

import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import kotlinx.coroutines.CoroutineScope

// Button labels of the batch progress panel (PhotoBatchDialogKt).
@Composable internal fun skipFundingLabel() = Text("充值时光点")

@Composable internal fun quotaOnlyLabel() = Text("仅用次数继续识别")

@Composable internal fun fundingDiscardLabel() = Text("结束剩余识别")

@Composable internal fun dismissLabel() = Text("结束识别")

@Composable internal fun failedRetryLabel() = Text("重试未完成的图片")

@Composable internal fun saveRetryLabel() = Text("识别下一批")

@Composable internal fun reviewRetryLabel() = Text("完成")

@Composable internal fun pendingRetryLabel() = Text("重新识别待保存的图片")

// Back on the result detail: a sub-page opened from the detail returns to it; a detail opened
// straight onto a sub-page closes.
internal fun photoBatchResultDetailBack(initialAction: String?, onBack: () -> Unit, page: MutableState<String?>) {
    // For example, page "ask" with initialAction null sets page to "" and keeps the detail open,
    // while page "ask" with initialAction "ask" calls onBack; a null or empty page always calls
    // onBack.
    if (!page.value.isNullOrEmpty() && initialAction.isNullOrEmpty()) page.value = "" else onBack()
}

// Body of photoBatchDialogContent: the funding summary and one row per batch result.
@Composable
internal fun photoBatchDialogBody(
    controller: PhotoBatchController,
    items: Map<*, *>,
    screenState: State<PhotoBatchScreenState>,
    mediaServiceState: MutableState<*>,
    request: MutableState<*>,
    itemAction: Function3<*, *, *, *>,
    currentPage: MutableIntState,
    pageCount: MutableIntState,
    hasImages: Boolean,
    audioSampling: MutableState<Boolean>,
    stopAudioSampling: () -> Unit,
    startAudioSampling: () -> Unit,
    conditionalRules: Int,
    budget: PhotoBatchBudget,
    speechReady: Boolean,
    conditionalSignature: String,
    requestReadFiles: () -> Unit,
    applyRuleTemplate: (String) -> Unit,
    status: MutableState<*>,
    lastFocusedAction: MutableState<*>,
    lastFocusedVisiblePage: MutableState<*>,
    mediaSettings: MediaSpeechSettings,
    mediaSettingsRefreshing: Boolean,
    speechOptions: State<*>,
    viewState: MutableState<*>,
    view: View,
    scope: CoroutineScope,
    focusRequester: MutableState<*>,
    renderedViewState: MutableState<*>,
) {
    // Reading value during composition subscribes this body, so each new screen state recomposes
    // it.
    val screen = screenState.value
    // For a duplicate photoKey the last photo wins; a result whose key matches no photo gets a
    // null photo.
    val photos = screen.photos.associateBy { it.photoKey }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        PhotoBatchFundingSummary(budget)
        // Without a record the list is empty and only the summary shows. A missing "number" falls
        // back to the 1-based position, and a missing "key" or "state" throws.
        screen.record?.batchResults().orEmpty().forEachIndexed { index, item ->
            PhotoBatchResultRow(
                item.optInt("number", index + 1),
                item.getString("state"),
                screen.running,
                item.optString("draft"),
                item.optString("error"),
                photos[item.getString("key")],
                mediaSettings,
                item.optString("originalNote"),
            )
        }
    }
}
