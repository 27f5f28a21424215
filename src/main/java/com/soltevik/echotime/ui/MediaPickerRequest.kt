/*
 * Turns a lowercased ACTION_GET_CONTENT intent into a request, kept only when it allows images or
 * videos, then tests MIME types against its main type and extra types through matches.
 */
package com.soltevik.echotime.ui

import android.content.Intent
import java.util.Locale

internal data class MediaPickerRequest(
    val type: String,
    val extraTypes: List<String>,
    val multiple: Boolean,
) {
    /**
     * A MIME type passes only if the main type matches and, when extras exist, at least one extra
     * also matches.
     */
    fun accepts(mime: String): Boolean = matches(type, mime) && (extraTypes.isEmpty() || extraTypes.any { matches(it, mime) })

    val images: Boolean get() = acceptsFamily("image")

    val videos: Boolean get() = acceptsFamily("video")

    // The family must be named explicitly somewhere, and both the main type and the extra types must allow it.
    private fun acceptsFamily(family: String): Boolean {
        val requested = listOf(type) + extraTypes
        return requested.any { it.startsWith("$family/") } &&
            (type == "*/*" || type.startsWith("$family/")) &&
            (extraTypes.isEmpty() || extraTypes.any { it == "*/*" || it.startsWith("$family/") })
    }

    companion object {
        fun parse(intent: Intent): MediaPickerRequest? {
            if (intent.action != Intent.ACTION_GET_CONTENT) return null
            val type = intent.type?.lowercase(Locale.ROOT) ?: return null
            val request = MediaPickerRequest(
                type = type,
                extraTypes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)
                    ?.map { it.lowercase(Locale.ROOT) }
                    .orEmpty(),
                multiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false),
            )
            return request.takeIf { it.images || it.videos }
        }

        private fun matches(pattern: String, mime: String): Boolean = pattern == "*/*" ||
            pattern == mime ||
            (pattern.endsWith("/*") && pattern.substringBefore('/') == mime.substringBefore('/'))
    }
}
