/*
 * Refreshes photo state for "photo" or video state otherwise, reloads places, waits for that job,
 * then opens the scope.
 */
package com.soltevik.echotime.ui

internal class RefreshPlaceScope(
    private val viewModel: EchoTimeViewModel,
    private val kind: String,
    private val placeScope: String,
) {
    suspend fun invoke() {
        if (kind == "photo") viewModel.refreshState() else viewModel.refreshVideoState()
        viewModel.updatePlaces(true)
        viewModel.placeJob?.join()
        viewModel.openPlaceScope(kind, placeScope)
    }
}
