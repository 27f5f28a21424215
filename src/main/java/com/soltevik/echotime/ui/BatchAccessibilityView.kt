/*
 * A View that presents itself to accessibility services as one focusable node, with its label in
 * contentDescription, a click action when clickable, and custom actions mapped onto fixed ids by
 * list position. Deferred work runs through two runnables posted to the view. One requests
 * accessibility focus 250 ms after focus is asked for. The other scrolls the focused view into
 * sight after layout. Detaching cancels both. performAccessibilityAction sends custom action ids
 * to the matching list entry and tells onAccessibilityFocused when focus has been taken.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.core.R
import androidx.core.view.ViewCompat

internal class BatchAccessibilityView(context: Context) : View(context) {
    var click: (() -> Unit)? = null
    private var focusRequested = false
    var onAccessibilityFocused: (() -> Unit)? = null
    var actions: List<CustomAccessibilityAction> = emptyList()
    var clickLabel: String = ""
    /**
     * Checked again when it runs, since focus or attachment may have changed since it was posted;
     * true asks for an immediate scroll.
     */
    private val visibilityAction = Runnable {
        if (!isAttachedToWindow || !isAccessibilityFocused) return@Runnable
        requestRectangleOnScreen(Rect(0, 0, width, height), true)
    }

    // Custom actions are exposed through these ids, in list order.
    private val actionIds = listOf(
        R.id.accessibility_custom_action_0,
        R.id.accessibility_custom_action_1,
        R.id.accessibility_custom_action_2,
        R.id.accessibility_custom_action_3,
        R.id.accessibility_custom_action_4,
        R.id.accessibility_custom_action_5,
        R.id.accessibility_custom_action_6,
        R.id.accessibility_custom_action_7,
        R.id.accessibility_custom_action_8,
        R.id.accessibility_custom_action_9
    )
    /**
     * Scrolls the whole view onto the screen and then takes accessibility focus, only if the view
     * is attached and shown when the delay ends.
     */
    private val focusAction = Runnable {
        if (isAttachedToWindow && isShown) {
            requestRectangleOnScreen(Rect(0, 0, width, height))
            performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
        }
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
        ViewCompat.setScreenReaderFocusable(this, true)
        setOnClickListener { click?.invoke() }
    }

    fun keepVisibleAfterLayout() {
        // Removing before posting leaves at most one scroll pending, however many layouts happen
        // in a row.
        removeCallbacks(visibilityAction)
        post(visibilityAction)
    }

    /**
     * Calls true, true post once; false clears the flag and cancels any pending request, so a
     * later true posts again.
     */
    fun focusOnShow(requested: Boolean) {
        if (!requested) {
            focusRequested = false
            removeCallbacks(focusAction)
        }
        if (requested && !focusRequested) {
            focusRequested = true
            postDelayed(focusAction, 250)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(focusAction)
        removeCallbacks(visibilityAction)
        super.onDetachedFromWindow()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The node is reported with the plain View class name.
        info.className = View::class.java.name
        if (isClickable) info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, clickLabel)
        )
        actions.forEachIndexed { index, action ->
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(actionIds[index], action.label))
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // indexOf gives -1 for ids not in the list, and a listed id past the end of actions is
        // also out of range; both go to super. For example, ACTION_CLICK gives -1, and super
        // performs the click through the click listener.
        val index = actionIds.indexOf(action)
        return if (index in actions.indices) {
            actions[index].action()
        } else {
            super.performAccessibilityAction(action, arguments).also { handled ->
                if (handled && action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                    // Reported only when super took the focus, which lets the target scroll into
                    // view and run onFocused.
                    onAccessibilityFocused?.invoke()
                }
            }
        }
    }
}
