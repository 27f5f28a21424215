/*
 * Wraps the host view's existing accessibility delegate so that each node info it builds gets the
 * action carrying either of two labels moved to the end of its action list. The composable
 * installs the wrapper for as long as it is in composition and puts the original delegate back on
 * dispose. If the view has no delegate, nothing is wrapped.
 */
package com.soltevik.echotime.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat

@Composable
fun PreserveMediaCustomActionOrder() {
    val view = LocalView.current
    // Keyed on the view, so a new LocalView restores the old view's delegate before wrapping the
    // new one.
    DisposableEffect(view) {
        val originalDelegate = ViewCompat.getAccessibilityDelegate(view)
        if (originalDelegate != null) {
            ViewCompat.setAccessibilityDelegate(view, MediaActionOrderDelegate(originalDelegate))
        }
        // Restores the captured delegate, not whatever delegate the view holds at that moment.
        onDispose { ViewCompat.setAccessibilityDelegate(view, originalDelegate) }
    }
}

// Moves the multi-select toggle action to the end of the node's action list.
private fun AccessibilityNodeInfo.orderModeAction() {
    val action = actionList.firstOrNull {
        it.label?.toString() == "多选模式" || it.label?.toString() == "退出多选"
    }
    // Skips the remove and add when the action is already last; last() cannot throw here because
    // the matched action is in the list.
    if (action != null && actionList.last() != action) {
        removeAction(action)
        addAction(action)
    }
}

private class MediaActionOrderDelegate(
    private val wrapped: AccessibilityDelegateCompat
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        wrapped.onInitializeAccessibilityNodeInfo(host, info)
        // Runs after the wrapped delegate has added its actions, so the reorder sees the full
        // list.
        info.unwrap().orderModeAction()
    }

    /**
     * Every override but node initialisation forwards unchanged, so all other accessibility
     * behaviour stays with the original delegate.
     */
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
        wrapped.performAccessibilityAction(host, action, args)

    override fun sendAccessibilityEvent(host: View, eventType: Int) =
        wrapped.sendAccessibilityEvent(host, eventType)

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) =
        wrapped.sendAccessibilityEventUnchecked(host, event)

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean =
        wrapped.dispatchPopulateAccessibilityEvent(host, event)

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) =
        wrapped.onPopulateAccessibilityEvent(host, event)

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean =
        wrapped.onRequestSendAccessibilityEvent(host, child, event)

    override fun getAccessibilityNodeProvider(host: View): AccessibilityNodeProviderCompat? =
        wrapped.getAccessibilityNodeProvider(host)
}
