/*
 * Helpers for update HTTP work: one disconnects a connection after a block runs, the other reads a
 * stream under a byte cap.
 */
@file:JvmName("AppUpdateRepositoryKt")

package com.soltevik.echotime.data.update

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Disconnects in finally, so the connection is released even when block throws.
 */
private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

private fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so with a 256 KiB limit a 300 KiB body fails once a chunk would
        // pass the cap.
        require(output.size() + read <= limit) { "Update metadata too large" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private const val MAX_METADATA_BYTES = 256 * 1024
private const val DOWNLOAD_RETRY_ATTEMPTS = 5
private const val DOWNLOAD_RETRY_DELAY_MILLIS = 1_000L
