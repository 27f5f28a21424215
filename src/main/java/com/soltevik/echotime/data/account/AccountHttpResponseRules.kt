/*
 * Reads a connection's response body as text, choosing the normal stream for 2xx codes and the
 * error stream otherwise.
 */
package com.soltevik.echotime.data.account

import java.io.IOException
import java.net.HttpURLConnection

object AccountHttpResponseRules {

    @Throws(IOException::class)
    fun responseText(connection: HttpURLConnection, code: Int): String {
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            // With no error stream the result is an empty string, which parseError turns into the
            // default message.
            connection.errorStream ?: return ""
        }
        return stream.bufferedReader().use { it.readText() }
    }
}
