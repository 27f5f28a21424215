package com.soltevik.echotime.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.soltevik.echotime.data.places.PlaceIndex
import com.soltevik.echotime.ui.components.AccessibleTextButton
import kotlinx.coroutines.launch

/** Source kind of the photo list of one place scope; its source id is the scope (see PlaceEntry.belongsTo). */
internal const val PHOTO_SOURCE_PLACE = "place"

/**
 * The 云图集 / 云视频 tab: the place albums of the photos or videos (PlaceAlbumScreen), a city's
 * places, and the photos or videos of one opened place scope as a list.
 */
@Composable
internal fun PlaceCloudTab(state: EchoTimeUiState, viewModel: EchoTimeViewModel, navController: NavHostController, kind: String) {
    var city by rememberSaveable(kind) { mutableStateOf<String?>(null) }
    var adjusting by rememberSaveable(kind) { mutableStateOf(false) }
    val opened = state.placeScope?.takeIf { it.first == kind }?.second
    BackHandler(enabled = opened != null || city != null) {
        if (opened != null) viewModel.openPlaceScope(kind, null) else city = null
    }
    if (opened == null) {
        PlaceAlbumScreen(state, viewModel, kind, city, onBack = { city = null }, onOpen = { row ->
            // A place opens on the places of the lists as they are now (RefreshPlaceScope).
            if (row.opensCity) city = row.id else viewModel.viewModelScope.launch { RefreshPlaceScope(viewModel, kind, row.id).invoke() }
        })
        return
    }
    val entries = viewModel.placeEntries(kind)
    val keys = entries.filter { it.belongsTo(opened) }.map { it.id }.toSet()
    val title = PlaceIndex.rows(entries, city).firstOrNull { it.id == opened }?.title?.let { if (it == "全部") entries.firstOrNull { e -> e.cityId == city }?.cityName ?: it else it } ?: "地点"
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AccessibleTextButton("返回", "返回", onClick = { viewModel.openPlaceScope(kind, null) })
            Text(title, modifier = Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.titleLarge)
            AccessibleTextButton("调整地点", "调整地点", onClick = { adjusting = true })
        }
        // The correction applies to the items of the opened scope, and is kept over later scans.
        if (adjusting) PlaceAdjustmentDialog(onDismiss = { adjusting = false }, onSave = { country, cityText, restore ->
            adjusting = false
            viewModel.adjustPlaces(keys.toList(), country, cityText, restore)
            viewModel.openPlaceScope(kind, null)
            city = null
        })
        if (kind == "photo") {
            PhotoListScreen(state, viewModel, navController, state.allPhotos.filter { it.photoKey in keys }, PHOTO_SOURCE_PLACE, opened, null)
        } else {
            VideoListScreen(state, viewModel, navController, state.allVideos.filter { it.videoKey in keys }, opened, null)
        }
    }
}
