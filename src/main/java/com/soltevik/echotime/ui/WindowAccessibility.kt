/*
 * Sets a window title and an accessibility pane title, preferring the nearest dialog window among
 * the view's ancestors and otherwise the activity behind the context. The effect reruns when the
 * view or title changes.
 */
package com.soltevik.echotime.ui

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat

@Composable
fun WindowAccessibilityTitle(
    title: String,
    dialogOnly: Boolean = false,
) {
    val view = LocalView.current
    val context = LocalContext.current
    LaunchedEffect(view, title) {
        // Prefer the enclosing dialog window; otherwise fall back to the hosting activity.
        val dialogWindow = generateSequence(view.parent) { it.parent }
            .filterIsInstance<DialogWindowProvider>()
            .firstOrNull()
            ?.window
        if (dialogWindow != null) {
            dialogWindow.setTitle(title)
            ViewCompat.setAccessibilityPaneTitle(dialogWindow.decorView, title)
            return@LaunchedEffect
        }
        // With dialogOnly and no dialog ancestor, no title is set anywhere.
        if (dialogOnly) return@LaunchedEffect
        // Unwraps ContextWrapper base contexts until an Activity appears; the walk ends at the
        // first non-wrapper.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
        activity?.setTitle(title)
        // Runs even when no activity was found.
        ViewCompat.setAccessibilityPaneTitle(view, title)
    }
}
