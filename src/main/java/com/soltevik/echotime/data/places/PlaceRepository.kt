package com.soltevik.echotime.data.places

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.soltevik.echotime.data.account.AccountApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The place of each photo and video: the coordinates are read on the phone (ExifInterface for
 * images, the MP4 location for videos) and only they are sent to the place service for names.
 * Entries are kept in media_place; a manual entry is never overwritten by a scan.
 */
class PlaceRepository(
    private val context: Context,
    private val dao: PlaceDao,
    private val client: PlaceApiClient = PlaceApiClient()
) {
    suspend fun all(): List<PlaceEntry> = dao.all()

    /**
     * Brings media_place in line with [inputs]: entries of items that are gone are deleted, new or
     * changed items are read and named. With [force], entries still waiting for a name are retried
     * at once. A failed lookup keeps the coordinates and is retried after RETRY_MILLIS.
     */
    internal suspend fun update(
        inputs: List<Input>,
        force: Boolean,
        onProgress: (List<PlaceEntry>, String) -> Unit,
        onSaved: (List<PlaceEntry>) -> Unit
    ) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val current = dao.all().associateBy { it.id }
        val ids = inputs.map { it.id }.toSet()
        dao.delete(current.keys.filter { it !in ids })
        val entries = current.filterKeys { it in ids }.toMutableMap()
        val due = inputs.filter { input ->
            val entry = current[input.id]
            entry == null || entry.needsUpdate(input.revision, now) ||
                (force && !entry.manual && entry.revision == input.revision && entry.status != "ready" && entry.status != "none")
        }
        due.forEachIndexed { index, input ->
            notifyProgress(onProgress, entries.values.toList(), "正在整理地点 ${index + 1}/${due.size}")
            val saved = dao.saveAutomatic(locate(input, now))
            entries[saved.id] = saved
            notifySaved(onSaved, entries.values.toList())
        }
        entries.values.toList()
    }

    /** A manual place for [ids]; with [restore] the manual entries are dropped and found again by the next scan. */
    suspend fun adjust(ids: List<String>, country: String, city: String, restore: Boolean) {
        if (restore) {
            dao.delete(ids.filter { dao.get(it)?.manual == true })
            return
        }
        ids.forEach { id ->
            val entry = dao.get(id) ?: PlaceEntry(id, "", "ready")
            val cityId = "manual:${country.trim()}/${city.trim()}"
            dao.upsert(entry.copy(status = "ready", cityId = cityId, cityName = city.trim(), placeId = cityId, placeName = "${country.trim()} ${city.trim()}", manual = true))
        }
    }

    private fun locate(input: Input, now: Long): PlaceEntry {
        val point = runCatching { if (input.video) videoPoint(input.uri) else imagePoint(input.uri) }.getOrNull()
            ?: return PlaceEntry(input.id, input.revision, "none")
        return try {
            val name = client.reverse(point.first, point.second)
            PlaceEntry(input.id, input.revision, "ready", point.first, point.second, name.cityId, name.cityName, name.placeId, name.placeName)
        } catch (error: AccountApiException) {
            PlaceEntry(input.id, input.revision, "pending", point.first, point.second, retryAt = now + RETRY_MILLIS)
        }
    }

    /** The photo's GPS tags; on Android Q and later they are only readable from the original with ACCESS_MEDIA_LOCATION. */
    private fun imagePoint(uri: String): Pair<Double, Double>? {
        val parsed = Uri.parse(uri)
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locationGranted()) {
            runCatching { MediaStore.setRequireOriginal(parsed) }.getOrDefault(parsed)
        } else {
            parsed
        }
        val stream = runCatching { context.contentResolver.openInputStream(source) }.getOrNull()
            ?: context.contentResolver.openInputStream(parsed) ?: return null
        val latLong = stream.use { ExifInterface(it).latLong } ?: return null
        return usable(latLong[0], latLong[1])
    }

    /** The video's location, in the ISO 6709 form MP4 files carry, e.g. "+30.2590+120.1480/". */
    private fun videoPoint(uri: String): Pair<Double, Double>? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, Uri.parse(uri))
            val location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION) ?: return null
            val match = Regex("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)").find(location) ?: return null
            usable(match.groupValues[1].toDouble(), match.groupValues[2].toDouble())
        } finally {
            retriever.release()
        }
    }

    // 0,0 is what a redacted or empty tag reads as.
    private fun usable(latitude: Double, longitude: Double): Pair<Double, Double>? =
        if ((latitude == 0.0 && longitude == 0.0) || latitude !in -90.0..90.0 || longitude !in -180.0..180.0) null else latitude to longitude

    private fun locationGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED

    companion object {
        const val RETRY_MILLIS = 10 * 60 * 1000L
    }
}
