/*
 * Waits one second, then runs refreshAfterForeground.
 */
package com.soltevik.echotime.ui

import kotlinx.coroutines.delay

internal suspend fun EchoTimeViewModel.placeObserverOnChange() {
    delay(1_000L)
    refreshAfterForeground()
}
