/*
 * Deletes leftover files matching a name prefix and optional suffix from a directory, only once
 * for each distinct combination.
 */
package com.soltevik.echotime.data.media

import java.io.File

internal object AbandonedMediaFiles {
    private val cleaned = mutableSetOf<String>()

    @Synchronized
    fun cleanupOnce(
        directory: File,
        prefix: String,
        suffix: String? = null
    ) {
        val key = "${directory.absolutePath}/$prefix/$suffix"
        if (key in cleaned) return
        directory.listFiles()
            ?.filter { it.isFile && it.name.startsWith(prefix) && (suffix == null || it.name.endsWith(suffix)) }
            ?.forEach { it.delete() }
        // The key is recorded even if listing or deleting fails, so failed files are never
        // retried.
        cleaned += key
    }
}
