/*
 * Stores one value as a JSON file named by a random UUID in the given directory, letting a Compose
 * Saver keep only that id. Saving null deletes the file; restoring reads and decodes the file for
 * the saved id, yielding null on any failure.
 */
package com.soltevik.echotime.ui

import android.util.AtomicFile
import androidx.compose.runtime.saveable.Saver
import java.io.File
import java.util.UUID
import org.json.JSONObject

class SavedMediaAction<T : Any>(
    private val directory: File,
    private val encode: (T) -> JSONObject,
    private val decode: (JSONObject) -> T?,
) {
    /**
     * Replaced by the restored id in restoreFrom, so later persist and clear calls target the
     * restored file.
     */
    private var id = UUID.randomUUID().toString()
    private val file: AtomicFile
        get() = AtomicFile(File(directory, "$id.json"))

    fun persist(value: T): Boolean =
        runCatching {
            val bytes = encode(value).toString().toByteArray(Charsets.UTF_8)
            val target = file
            val output = target.startWrite()
            try {
                output.write(bytes)
                target.finishWrite(output)
            } catch (throwable: Throwable) {
                // Discards the partial write so the earlier file contents stay intact.
                target.failWrite(output)
                throw throwable
            }
        }.isSuccess

    fun clear() {
        runCatching { file.delete() }
    }

    /**
     * When persist fails, save returns null, so nothing is stored for this value.
     */
    val saver: Saver<T?, String> = Saver(
        save = { value -> if (value == null) { clear(); null } else if (persist(value)) id else null },
        restore = { restoredId -> restoreFrom(restoredId) },
    )

    private fun restoreFrom(restoredId: String): T? =
        runCatching {
            id = UUID.fromString(restoredId).toString()
            val text = file.openRead().use { input -> input.readBytes().toString(Charsets.UTF_8) }
            decode(JSONObject(text))
        }.getOrNull()
}
