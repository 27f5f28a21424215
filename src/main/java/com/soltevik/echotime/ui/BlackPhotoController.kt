/*
 * Scans photos in the background with BlackImageRules.isCandidate and keeps the scan progress,
 * matching keys, unreadable keys, user exclusions and saved reviews in a StateFlow. open or
 * restart sets the key list and calls resume, which walks the pending keys on the given scope,
 * decodes each photo on Dispatchers.IO through analyze and candidate, and updates the state after
 * every photo. persist writes the state as JSON to private shared preferences, and restore
 * rebuilds it when the controller is built, so a scan can carry on after it stopped. pause and
 * setForeground(false) stop the loop before its next photo.
 */
package com.soltevik.echotime.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.soltevik.echotime.domain.model.PhotoItem
import com.soltevik.echotime.domain.rules.BlackImageRules

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class BlackPhotoController(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val photos: () -> List<PhotoItem>
) {
    private val resolver = context.contentResolver
    private val preferences = context.getSharedPreferences("black_photo_scan", Context.MODE_PRIVATE)
    /**
     * restore reads preferences during initialization, so preferences must be declared above this
     * field.
     */
    private val mutable = MutableStateFlow(restore())
    val state = mutable.asStateFlow()
    private var job: Job? = null
    private var paused = true
    private var foreground = true
    private var reviewUser = preferences.getString("review_user", null)
    /**
     * Stays null until open runs; restart then falls back to the key list held in the state.
     */
    private var scopeKeys: List<String>? = null

    fun open(items: List<PhotoItem>, scope: String) {
        scopeKeys = items.map(PhotoItem::photoKey)
        val current = mutable.value
        val selected = scopeKeys.orEmpty().toHashSet()
        val hasSelectedCandidate = current.candidates.any { it !in current.excluded && it in selected }
        // Keeps the current scan instead of starting over when the scope matches and the scan is
        // running, unfinished, or still has a non-excluded candidate among the new items. With 100
        // keys, all processed, and no such candidate, the scan starts again.
        if (current.scope == scope && current.keys.isNotEmpty() && (current.running || current.processed < current.keys.size || hasSelectedCandidate)) return
        job?.cancel()
        // Only scope and keys are given, so every other field takes the BlackPhotoState defaults.
        mutable.value = BlackPhotoState(scope=scope, keys=items.map(PhotoItem::photoKey))
        persist()
        resume()
    }

    fun restart() {
        job?.cancel()
        mutable.value = BlackPhotoState(scope=mutable.value.scope, keys=scopeKeys ?: mutable.value.keys)
        persist()
        resume()
    }

    fun pause() {
        // Only sets a flag; the loop checks it before each photo, so a decode already under way
        // still finishes and is recorded.
        paused = true
        persist()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (!value) pause()
    }

    fun accountChanged() {
        // Clearing the owner means the next collectReviews builds its map from scratch.
        reviewUser = null
        mutable.value = mutable.value.copy(reviews=emptyMap())
        persist()
    }

    fun exclude(keys: Set<String>) {
        // Only keys that are current candidates can be excluded; if none are, nothing is written.
        val actual = keys.intersect(mutable.value.candidates.toSet())
        if (actual.isEmpty()) return
        mutable.value = mutable.value.copy(excluded=mutable.value.excluded + actual)
        persist()
    }

    fun collectReviews(record: JSONObject?) {
        record ?: return
        val user = record.getString("userId")
        // Saved reviews from the same user are merged into the existing map; a different user
        // replaces it.
        val result = if (reviewUser == user) mutable.value.reviews.toMutableMap() else linkedMapOf()
        reviewUser = user
        record.getJSONArray("items").objects().filter { it.optString("state")=="saved" }.forEach {
            val key = it.getString("key")
            val draft = it.optString("draft")
            // detail falls back to the draft text when the item has no detail.
            val detail = it.optString("detail", it.optString("draft"))
            result[key] = BlackReview(draft, detail)
        }
        if (result != mutable.value.reviews) {
            mutable.value = mutable.value.copy(reviews=result)
            persist()
        }
    }

    fun resume(retryUnread: Boolean=false) {
        // A scan never starts in the background; if a job is still active, clearing paused just
        // lets it continue.
        if (!foreground) return
        paused = false
        if (job?.isActive == true) return
        job = coroutineScope.launch {
            // Normal runs continue after processed, so 50 keys with 20 processed leave 30; a retry
            // goes through unread again without advancing processed.
            val pending = if (retryUnread) mutable.value.unread else mutable.value.keys.drop(mutable.value.processed)
            // A key missing from this snapshot is never analyzed, gives null and is listed as
            // unread.
            val index = photos().associateBy(PhotoItem::photoKey)
            mutable.value = mutable.value.copy(running=true, message="")
            try {
                for (id in pending) {
                    if (paused || !foreground) break
                    val result = withContext(Dispatchers.IO) { index[id]?.let(::analyze) }
                    // Throws if the job was cancelled during the decode, so its result is not
                    // written.
                    ensureActive()
                    // true adds the key to candidates once; null adds it to unread; false removes
                    // it from unread.
                    mutable.value = mutable.value.let {
                        it.copy(
                            processed = it.processed + if (retryUnread) 0 else 1,
                            candidates = if (result == true && id !in it.candidates) it.candidates + id else it.candidates,
                            unread = if (result == null) (it.unread + id).distinct() else it.unread - id
                        )
                    }
                    // Saves progress once every 20 processed photos instead of after each one.
                    if (mutable.value.processed % 20 == 0) {
                        persist()
                        yield()
                    }
                }
            } finally {
                // A job cancelled by open or restart skips this, so it does not write over the
                // state they just set.
                if (isActive) {
                    mutable.value = mutable.value.copy(running=false)
                    persist()
                }
            }
        }
    }

    private fun analyze(photo: PhotoItem): Boolean? {
        try {
            val uri = Uri.parse(photo.contentUri)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // Zero or negative bounds mean the stream could not be read as an image, which counts
            // as unread.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            // Smallest power-of-two sample size that keeps the longest side within 1024 px.
            val sample = generateSequence(1) { it * 2 }.first { max(bounds.outWidth, bounds.outHeight)/it <= 1024 }
            // A 4000×3000 photo gives sample 4, since 4000/4 = 1000 ≤ 1024, so this second open
            // decodes roughly 1000×750 pixels.
            val temporary = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(
                    it,
                    null,
                    BitmapFactory.Options().apply {
                        inSampleSize = sample
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                )
            } ?: return null
            // The image must pass the check at both a coarse and a finer scale.
            try { return candidate(temporary,64) && candidate(temporary,512) } finally { temporary.recycle() }
        } catch (e: Exception) {
            // Any failure while opening or decoding counts as unreadable, never as a negative
            // result.
            return null
        }
    }

    private fun candidate(bitmap: Bitmap, side: Int): Boolean {
        // Capped at 1, so small images are never scaled up; a 1000×750 bitmap at side 64 gives
        // 0.064 and 64×48 pixels.
        val ratio = min(1.0, side.toDouble()/maxOf(bitmap.width,bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap,(bitmap.width*ratio).toInt().coerceAtLeast(1),(bitmap.height*ratio).toInt().coerceAtLeast(1),true)
        try {
            val pixels = IntArray(scaled.width*scaled.height)
            scaled.getPixels(pixels,0,scaled.width,0,0,scaled.width,scaled.height)
            return BlackImageRules.isCandidate(pixels)
        } finally { if (scaled !== bitmap) scaled.recycle() }
    }

    /**
     * Writes the whole state each time; running and message are not stored.
     */
    private fun persist() {
        val s = mutable.value
        val reviews = JSONObject().also { data ->
            s.reviews.forEach { (id,review)->
                data.put(id, JSONObject().put("draft",review.draft).put("detail",review.detail))
            }
        }
        preferences.edit()
            .putString("review_user", reviewUser)
            .putString("session", JSONObject()
            .put("scope",s.scope)
            .put("keys",JSONArray(s.keys))
            .put("processed",s.processed)
            .put("candidates",JSONArray(s.candidates))
            .put("unread",JSONArray(s.unread))
            .put("excluded",JSONArray(s.excluded.toList()))
            .put("reviews", reviews)
            .toString())
            .apply()
    }

    /**
     * A missing session parses as "{}", giving empty lists, zero progress and an empty scope; any
     * parse error gives the default state.
     */
    private fun restore(): BlackPhotoState = runCatching {
        val data = JSONObject(preferences.getString("session",null)?:"{}")
        val reviews = data.optJSONObject("reviews") ?: JSONObject()
        BlackPhotoState(
            scope=data.optString("scope"),
            keys=data.strings("keys"),
            processed=data.optInt("processed"),
            candidates=data.strings("candidates"),
            unread=data.strings("unread"),
            excluded=data.strings("excluded").toSet(),
            reviews= reviews.keys().asSequence().associate {
                it to reviews.getJSONObject(it).let { value ->
                    BlackReview(value.optString("draft"), value.optString("detail"))
                }
            }
        )
    }.getOrDefault(BlackPhotoState())

    /**
     * A missing array gives an empty list instead of an error.
     */
    private fun JSONObject.strings(name:String):List<String> {
        val array=optJSONArray(name)?:return emptyList()
        return List(array.length(),array::getString)
    }
}
