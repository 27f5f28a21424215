/*
 * Waits 1.5 seconds, then calls updatePlaces with true.
 */
package com.soltevik.echotime.ui

import kotlinx.coroutines.delay

internal suspend fun EchoTimeViewModel.placeNetworkObserverOnAvailable() {
    delay(1_500L)
    updatePlaces(true)
}
