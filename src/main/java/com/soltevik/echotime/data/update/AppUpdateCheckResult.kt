/*
 * Represents an update check outcome: no update, an available manifest with history, a blocked
 * state with a message and an update permission flag, or a failure message.
 */
package com.soltevik.echotime.data.update

import com.soltevik.echotime.domain.model.AppUpdateHistoryItem
import com.soltevik.echotime.domain.model.AppUpdateManifest

sealed class AppUpdateCheckResult {
    data object NoUpdate : AppUpdateCheckResult()

    data class Available(
        val manifest: AppUpdateManifest,
        val history: List<AppUpdateHistoryItem>
    ) : AppUpdateCheckResult()

    /**
     * Unlike Available, the manifest may be null here.
     */
    data class Blocked(
        val message: String,
        val allowUpdate: Boolean,
        val manifest: AppUpdateManifest?,
        val history: List<AppUpdateHistoryItem>
    ) : AppUpdateCheckResult()

    data class Failed(val message: String) : AppUpdateCheckResult()
}
