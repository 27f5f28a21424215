/*
 * Helpers for a photo batch dialog that keep its state in Compose state holders. A nullable detail
 * key is shared between them: a non-null key marks an open detail, which blocks spoken
 * announcements and makes dismissal close the detail before hiding the dialog. Reading a detail
 * sets a loading flag, takes the item's own text or asks the controller in a coroutine, then may
 * announce the result through accessibility. Start requests either record a page range or go
 * straight to the controller. The composable entry point manages screen wake state and wraps the
 * body in a full-size Surface.
 */
package com.soltevik.echotime.ui

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.rules.PhotoBatchBudget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows a detail at once: clears loading, sets the text and summary (empty by default), and marks
 * the detail as open.
 */
internal fun photoBatchDialogOpenDetail(
    loading: MutableState<Boolean>,
    text: MutableState<String?>,
    summary: MutableState<String>,
    key: MutableState<String?>,
    detail: String,
    state: String = "",
) {
    loading.value = false
    text.value = detail
    summary.value = state
    // The detail string doubles as the key, so any non-null detail counts as open for
    // dismissDetailOrNative and the announcement guard.
    key.value = detail
}

internal fun photoBatchDialogReadDetail(
    anchor: View,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    controller: PhotoBatchController,
    key: MutableState<String?>,
    item: JSONObject,
) {
    loading.value = true
    // getString throws JSONException when "key" is absent, and that happens before any coroutine
    // is launched.
    val id = item.getString("key")

    // Accessibility focus, both view-based and virtual-node, is captured before launching so the
    // coroutine can tell whether it moved while the text was fetched.
    val root = anchor.rootView
    val focused = root.accessibilityFocusedView()
    val provider = anchor.accessibilityNodeProvider
    val nativeFocused = provider?.findFocus(
        AccessibilityNodeInfo.FOCUS_ACCESSIBILITY,
    )
    scope.launch {
        // optString yields an empty string when "detail" is missing, and only then is the
        // controller queried.
        val freshDetail = item.optString("detail")
        val detail = freshDetail.ifBlank {
            // Any failure of the lookup becomes the fixed fallback message, so a detail string
            // always exists.
            runCatching {
                controller.interactions.result(id).batchDescription()
            }.getOrDefault("暂时无法读取详细描述。")
        }
        loading.value = false

        // Only announce while no detail is open and, for fetched text, while focus has not moved away.
        if (key.value == null && anchor.isShown) {
            // Text from the item is announced without a focus check. Fetched text is announced
            // only if the captured view still holds focus and is attached, or if the provider
            // reports the same focused node as before launch.
            val shouldAnnounce = if (freshDetail.isBlank()) {
                when {
                    focused?.isAccessibilityFocused == true && focused.isAttachedToWindow -> true
                    nativeFocused != null &&
                        nativeFocused == provider?.findFocus(
                            AccessibilityNodeInfo.FOCUS_ACCESSIBILITY,
                        ) -> true

                    else -> false
                }
            } else {
                true
            }

            if (shouldAnnounce) {
                anchor.announceForAccessibility(detail)
            }
        }
    }
}

/**
 * For "replace" outside review-only mode, nothing starts: pages 3 to 7 become selectedRange (3,
 * 7). Every other case passes the confirmed flag to controller.start.
 */
internal fun photoBatchDialogRequestStart(
    action: String,
    controller: PhotoBatchController,
    selectedRange: MutableState<Pair<Int, Int>?>,
    confirmed: MutableState<Boolean>,
    firstPage: Int,
    lastPage: Int,
) {
    if (action == "replace" && !controller.reviewOnly) {
        selectedRange.value = firstPage to lastPage
        return
    }

    controller.start(action, firstPage, lastPage, confirmed.value)
}

/**
 * The first dismissal closes an open detail and the next one hides the controller.
 */
private fun dismissDetailOrNative(
    controller: PhotoBatchController,
    detailKey: MutableState<String?>,
) {
    if (detailKey.value != null) {
        detailKey.value = null
    } else {
        controller.hide()
    }
}

@Composable
fun photoBatchDialogContent(
    screenState: State<PhotoBatchScreenState>,
    controller: PhotoBatchController,
    items: Map<*, *>,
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
    // Keeps the screen on only while running in the foreground, with no pause requested and
    // background running not allowed. For example, setting pauseRequested turns it off.
    KeepBatchScreenOn(
        screenState.value.running &&
            screenState.value.foreground &&
            !screenState.value.pauseRequested &&
            !screenState.value.backgroundAllowed,
    )
    // Every argument is forwarded unchanged to photoBatchDialogBody.
    Surface(modifier = Modifier.fillMaxSize()) {
        photoBatchDialogBody(
            controller = controller,
            items = items,
            screenState = screenState,
            mediaServiceState = mediaServiceState,
            request = request,
            itemAction = itemAction,
            currentPage = currentPage,
            pageCount = pageCount,
            hasImages = hasImages,
            audioSampling = audioSampling,
            stopAudioSampling = stopAudioSampling,
            startAudioSampling = startAudioSampling,
            conditionalRules = conditionalRules,
            budget = budget,
            speechReady = speechReady,
            conditionalSignature = conditionalSignature,
            requestReadFiles = requestReadFiles,
            applyRuleTemplate = applyRuleTemplate,
            status = status,
            lastFocusedAction = lastFocusedAction,
            lastFocusedVisiblePage = lastFocusedVisiblePage,
            mediaSettings = mediaSettings,
            mediaSettingsRefreshing = mediaSettingsRefreshing,
            speechOptions = speechOptions,
            viewState = viewState,
            view = view,
            scope = scope,
            focusRequester = focusRequester,
            renderedViewState = renderedViewState,
        )
    }
}
