/*
 * Binds the initial action, back callback and page state into a no-argument back handler.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableState

fun photoBatchBackAction(initialAction: String?, onBack: () -> Unit, page: MutableState<String?>): () -> Unit = {
    photoBatchResultDetailBack(initialAction, onBack, page)
}
