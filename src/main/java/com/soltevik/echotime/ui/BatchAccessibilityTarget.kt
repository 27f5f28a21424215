/*
 * Hosts an Android View inside Compose so that a screen reader sees one focusable node with a
 * label, an optional click and custom actions. rememberBatchReaderEnabled turns the touch
 * exploration state into Compose state that changes when the state changes.
 * BatchAccessibilityTarget creates a BatchAccessibilityView, copies its arguments onto it on each
 * update, and keeps it in sight while it holds accessibility focus. accessibilityFocusedView
 * searches a view tree for the view holding accessibility focus.
 */
package com.soltevik.echotime.ui

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun rememberBatchReaderEnabled(): Boolean {
    val context = LocalContext.current
    val manager = context.getSystemService(AccessibilityManager::class.java)!!
    // The value is read once for each manager; after that, only the listener below changes it.
    val enabled = remember(manager) { mutableStateOf(manager.isTouchExplorationEnabled) }
    DisposableEffect(manager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { value ->
            enabled.value = value
        }
        manager.addTouchExplorationStateChangeListener(listener)
        // The listener is removed when the composable leaves or the manager changes, so no old
        // listener keeps writing into discarded state.
        onDispose {
            manager.removeTouchExplorationStateChangeListener(listener)
        }
    }
    return enabled.value
}

@Composable
fun BatchAccessibilityTarget(
    label: String,
    clickLabel: String,
    requestFocus: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    actions: List<CustomAccessibilityAction> = emptyList(),
    keepFocusedVisible: Boolean = false,
    onFocused: () -> Unit = {}
) {
    // Holds the view that factory creates, so keepVisible can reach it from the layout callback as
    // well as from update.
    val view = remember { mutableStateOf<BatchAccessibilityView?>(null) }

    // Scrolls the view back into sight when it holds accessibility focus.
    fun keepVisible() {
        view.value?.takeIf { keepFocusedVisible && it.isAttachedToWindow && it.isAccessibilityFocused }
            ?.keepVisibleAfterLayout()
    }
    AndroidView(
        factory = { context ->
            BatchAccessibilityView(context).also { created -> view.value = created }
        },
        modifier = modifier.onGloballyPositioned { keepVisible() },
        update = { action ->
            action.onAccessibilityFocused = {
                keepVisible()
                onFocused()
            }
            action.contentDescription = label
            action.clickLabel = clickLabel
            action.actions = actions
            action.isClickable = onClick != null
            action.click = onClick
            action.focusOnShow(requestFocus)
        }
    )
}

/**
 * Depth-first in child order: the receiver is checked before its children, and the first focused
 * view found is returned, else null.
 */
fun View.accessibilityFocusedView(): View? {
    if (isAccessibilityFocused) return this
    if (this !is ViewGroup) return null
    for (index in 0 until childCount) {
        getChildAt(index).accessibilityFocusedView()?.let { return it }
    }
    return null
}
