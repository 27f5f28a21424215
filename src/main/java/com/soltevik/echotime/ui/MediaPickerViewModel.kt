/*
 * Backs a media picker screen. refresh loads photos and videos from the media store, adds stored
 * notes, speech settings and sort orders, keeps only items the request accepts, and builds album
 * and collection scopes. toggle edits the selection and mirrors it into the SavedStateHandle under
 * "selected", so the selection survives recreation. deliver checks that each selected item can
 * still be opened, then returns an Intent that carries their URIs with read permission.
 */
package com.soltevik.echotime.ui

import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.soltevik.echotime.data.database.EchoTimeDatabase
import com.soltevik.echotime.data.media.MediaPermissionManager
import com.soltevik.echotime.data.media.MediaStoreRepository
import com.soltevik.echotime.data.media.PhotoAccessState
import com.soltevik.echotime.data.repository.AlbumRepository
import com.soltevik.echotime.data.repository.VideoCollectionRepository
import com.soltevik.echotime.data.settings.SettingsRepository
import com.soltevik.echotime.domain.model.MediaSpeechSettings
import com.soltevik.echotime.domain.model.SortOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel 层：负责数据加载、选择状态与播报设置。
 */
class MediaPickerViewModel(
    application: Application,
    private val saved: SavedStateHandle
) : AndroidViewModel(application) {
    internal var items by mutableStateOf(emptyList<PickerItem>()); private set
    internal var scopes by mutableStateOf(emptyList<PickerScope>()); private set
    /**
     * Restores the previous selection keys in the order they were chosen; an absent entry gives an
     * empty list.
     */
    var selected by mutableStateOf(saved.get<ArrayList<String>>("selected").orEmpty().toList()); private set
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    var photoSpeech by mutableStateOf(MediaSpeechSettings.default()); private set
    var videoSpeech by mutableStateOf(MediaSpeechSettings.videoDefault()); private set
    var photoSort by mutableStateOf(SortOrder.NewestFirst); private set
    var videoSort by mutableStateOf(SortOrder.NewestFirst); private set
    /**
     * Handle to the running load, so the next refresh can cancel it.
     */
    private var load: Job? = null

    internal fun toggle(item: PickerItem, multiple: Boolean) {
        // Tapping a chosen key removes it. Otherwise, multiple mode appends the key and single
        // mode replaces the whole selection: with [a], tapping b gives [a, b] or [b].
        selected = when { item.key in selected -> selected - item.key; multiple -> selected + item.key; else -> listOf(item.key) }
        // Stores a fresh ArrayList copy, because the state handle keeps the value it is given.
        saved["selected"] = ArrayList(selected)
    }

    internal fun refresh(request: MediaPickerRequest) {
        val previous = load
        // The old job is captured before load is reassigned. The new coroutine waits for it to
        // finish, so the old finally block (busy = false) runs before this one sets busy = true.
        load = viewModelScope.launch {
            previous?.cancelAndJoin(); busy = true; message = ""
            // Any failure except cancellation shows a retry message. Cancellation is rethrown so
            // the job actually stops, and busy is cleared either way.
            try {
                val app = getApplication<Application>(); val database = EchoTimeDatabase.get(app); val media = MediaStoreRepository(app)
                val allowPhotos = request.images && MediaPermissionManager.imageAccessState(app) != PhotoAccessState.Denied
                // Photos load only when images are requested and access is not Denied. Video notes
                // are read even when videos are not requested.
                val photos = if (allowPhotos) { val notes = database.photoNoteDao().getAll(); media.loadImages(notes).photos } else emptyList(); val videoNotes = database.videoNoteDao().getAll().associateBy { it.videoKey }
                // Notes are matched by videoKey, and a video with no note gets empty text.
                val videos = if (request.videos && MediaPermissionManager.videoAccessState(app) != PhotoAccessState.Denied) media.loadVideos().map { it.copy(noteText = videoNotes[it.videoKey]?.noteText.orEmpty()) } else emptyList()
                val settings = SettingsRepository(database.appSettingDao()); photoSpeech = settings.photoSpeechSettings(); videoSpeech = settings.videoSpeechSettings(); photoSort = settings.sortOrder(); videoSort = settings.videoSortOrder()
                // Photos come before videos, and items whose MIME type the request rejects are
                // dropped.
                items = (photos.map { PickerItem(photo = it) } + videos.map { PickerItem(video = it) }).filter { request.accepts(it.mime) }
                // Drops keys that no longer load. Example: with [a, b] selected and only a loaded,
                // the selection becomes [a] and a notice is shown.
                val valid = items.map { it.key }.toSet(); if (selected.any { it !in valid }) { selected = selected.filter { it in valid }; saved["selected"] = ArrayList(selected); message = "部分所选内容已无法读取，已取消选择。" }
                val albumRepository = AlbumRepository(database.albumDao(), database.albumPhotoDao()); val videoRepository = VideoCollectionRepository(database.videoCollectionDao(), database.videoCollectionVideoDao())
                val albumRelations = albumRepository.relationMap(); val videoRelations = videoRepository.relationMap(); val photoKeys = photos.map { it.photoKey }.toSet(); val videoKeys = videos.map { it.videoKey }.toSet()
                // The "p:" and "v:" prefixes keep album and collection ids apart. Each scope's
                // member ids carry the same prefix as the scope.
                scopes = albumRepository.albumsWithCounts(photoKeys).map { PickerScope("p:${it.album.albumId}", it.album.albumName, albumRelations[it.album.albumId].orEmpty().map { id -> "p:$id" }.toSet()) } +
                    videoRepository.collectionsWithCounts(videoKeys).map { PickerScope("v:${it.collection.collectionId}", it.collection.collectionName, videoRelations[it.collection.collectionId].orEmpty().map { id -> "v:$id" }.toSet()) }
            } catch (e: Exception) { if (e is CancellationException) throw e; message = "暂时无法读取，请刷新重试。" } finally { busy = false }
        }
    }

    /**
     * Ignored while busy or when nothing is selected.
     */
    internal fun deliver(request: MediaPickerRequest, onResult: (Intent) -> Unit) { if (busy || selected.isEmpty()) return; viewModelScope.launch { busy = true; try {
        // A key missing from items, more than one choice in single mode, a rejected MIME type, or
        // a descriptor that cannot be opened all throw. The failure shows a message and onResult
        // is never called. Each file is opened on IO and closed at once only to prove it is
        // readable.
        val chosen = selected.map { key -> requireNotNull(items.firstOrNull { it.key == key }) }; check(request.multiple || chosen.size == 1); withContext(Dispatchers.IO) { chosen.forEach { check(request.accepts(it.mime)); getApplication<Application>().contentResolver.openFileDescriptor(Uri.parse(it.uri), "r")?.use {} ?: error("unavailable") } }
        // The clip lists each MIME type once. The first URI builds the clip and the rest are
        // appended in selection order.
        val uris = chosen.map { Uri.parse(it.uri) }; val intent = Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); val clip = ClipData("所选媒体", chosen.map { it.mime }.distinct().toTypedArray(), ClipData.Item(uris.first())); uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        // A single item is also set as the Intent's data, with its own MIME type.
        intent.clipData = clip; if (uris.size == 1) intent.setDataAndType(uris.first(), chosen.first().mime); onResult(intent)
    } catch (e: Exception) { if (e is CancellationException) throw e; message = "部分所选内容已无法读取，请取消选择后重试。" } finally { busy = false } } }
}
