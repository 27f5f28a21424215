/*
 * Suspend wrappers that pass saved entries, or entries with a progress message, straight to caller
 * callbacks.
 */
package com.soltevik.echotime.data.places

internal suspend fun notifySaved(onSaved: (List<PlaceEntry>) -> Unit, saved: List<PlaceEntry>) {
    onSaved(saved)
}

internal suspend fun notifyProgress(onProgress: (List<PlaceEntry>, String) -> Unit, entries: List<PlaceEntry>, message: String) {
    onProgress(entries, message)
}
