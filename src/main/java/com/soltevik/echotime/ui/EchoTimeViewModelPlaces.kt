package com.soltevik.echotime.ui

import android.content.Context
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.entity.AppSettingEntity
import com.soltevik.echotime.data.places.Input
import com.soltevik.echotime.data.places.PlaceEntry
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val KEY_PLACES_ENABLED = "placesEnabled"

/** The place entries of the photos ("photo") or of the videos ("video") now in the lists. */
fun EchoTimeViewModel.placeEntries(kind: String): List<PlaceEntry> {
    val keys = if (kind == "photo") state.value.allPhotos.map { it.photoKey } else state.value.allVideos.map { it.videoKey }
    val wanted = keys.toSet()
    return placeList.filter { it.id in wanted }
}

/** Turns the place albums on (after the notice), remembers it and starts the first scan. */
fun EchoTimeViewModel.enablePlaces() {
    if (state.value.placesEnabled) return
    _state.update { it.copy(placesEnabled = true) }
    viewModelScope.launch {
        database.appSettingDao().upsert(AppSettingEntity(KEY_PLACES_ENABLED, "true", System.currentTimeMillis()))
        watchPlaces()
        updatePlaces(true)
    }
}

/**
 * Scans the photos and videos of the lists for their places; force also retries the ones still
 * waiting for a name. A new call replaces a running scan.
 */
fun EchoTimeViewModel.updatePlaces(force: Boolean) {
    if (!state.value.placesEnabled) return
    val current = state.value
    val inputs = current.allPhotos.map { Input(it.photoKey, it.contentUri, "${it.dateModified}:${it.size}", false) } +
        current.allVideos.map { Input(it.videoKey, it.contentUri, "${it.dateModified}:${it.size}", true) }
    placeJob?.cancel()
    placeJob = viewModelScope.launch {
        try {
            placeList = placeRepository.update(
                inputs, force,
                onProgress = { entries, message -> placeList = entries; _state.update { it.copy(placesProgress = message) } },
                onSaved = { placeList = it },
            )
        } finally {
            if (isActive) _state.update { it.copy(placesProgress = null) }
        }
    }
}

/** Opens the photos or videos of one place scope (see PlaceEntry.belongsTo); null closes it. */
fun EchoTimeViewModel.openPlaceScope(kind: String, scope: String?) {
    _state.update { it.copy(placeScope = scope?.let { opened -> kind to opened }) }
}

/** Manual correction of the place of [ids] (PlaceAdjustmentDialog); restore goes back to the automatic result. */
fun EchoTimeViewModel.adjustPlaces(ids: List<String>, country: String, city: String, restore: Boolean) {
    viewModelScope.launch {
        placeRepository.adjust(ids, country, city, restore)
        placeList = placeRepository.all()
        if (restore) updatePlaces(true)
    }
}

/** At start: the saved switch, the saved entries, and while on the watchers and a scan. */
internal suspend fun EchoTimeViewModel.startPlaces() {
    val enabled = database.appSettingDao().get(KEY_PLACES_ENABLED)?.value == "true"
    placeList = placeRepository.all()
    _state.update { it.copy(placesEnabled = enabled) }
    if (!enabled) return
    watchPlaces()
    updatePlaces(false)
}

/**
 * While places are on: a MediaStore change refreshes the lists and scans the new items
 * (placeObserverOnChange); the network coming back retries the names (placeNetworkObserverOnAvailable).
 * Both are unregistered when the view model is cleared.
 */
private fun EchoTimeViewModel.watchPlaces() {
    if (placeWatching) return
    placeWatching = true
    val context = getApplication<android.app.Application>()
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            placeWatchJob?.cancel()
            placeWatchJob = viewModelScope.launch {
                placeObserverOnChange()
                updatePlaces(false)
            }
        }
    }
    context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    context.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            viewModelScope.launch { placeNetworkObserverOnAvailable() }
        }
    }
    runCatching { connectivity.registerDefaultNetworkCallback(callback) }
    addCloseable {
        context.contentResolver.unregisterContentObserver(observer)
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }
}
