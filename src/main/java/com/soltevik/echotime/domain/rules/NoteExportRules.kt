/*
 * Builds export file names for a list of originals, plus a text manifest that pairs each name with
 * its note. names takes the last path segment of each original and can replace its stem with the
 * cleaned note. It caps that base at 180 UTF-8 bytes, then adds -2, -3 and so on until the
 * NFC-normalized, lower-cased name is unused. manifest takes the names in the same order as their
 * notes.
 */
package com.soltevik.echotime.domain.rules

import java.text.Normalizer
import java.util.Locale

object NoteExportRules {
    const val manifestName = ""

    private val reserved = setOf("", "", "", "") + (1..9).flatMap { listOf("$it", "$it") }

    /**
     * Originals and notes must be the same size. With includeManifest, the manifest name is
     * claimed first, so no exported file can take it.
     */
    fun names(originals: List<String>, notes: List<String>, useNotes: Boolean, includeManifest: Boolean): List<String> {
        require(originals.size == notes.size)
        val used = mutableSetOf<String>()
        if (includeManifest) used += normalized(manifestName)
        return originals.mapIndexed { index, original ->
            val raw = clean(original.replace('\\', '/').substringAfterLast('/'))
                .ifBlank { "" }
            val dot = raw.lastIndexOf('.')
            // A dot at index 0 does not start an extension, so a name like ".profile" stays whole
            // as the stem. Extensions are cut to 20 characters.
            val extension = if (dot > 0) raw.substring(dot).take(20) else ""
            val stem = if (dot > 0) raw.substring(0, dot) else raw
            val rawBase = if (useNotes) clean(notes[index]).ifBlank { stem } else stem
            val base = truncate(rawBase)
            var candidate = base + extension
            var suffix = 1
            // Names clash regardless of case or Unicode form: if "a.jpg" is taken, "A.JPG" becomes
            // "A-2.JPG". The suffix is added after truncation, so it can go past the 180-byte cap.
            while (!used.add(normalized(candidate))) candidate = "$base-${++suffix}$extension"
            candidate
        }
    }

    fun manifest(names: List<String>, notes: List<String>): String {
        require(names.size == notes.size)
        return names.zip(notes).joinToString("\n\n") { (name, note) ->
            "$name\n${note.trim()}"
        } + "\n"
    }

    private fun clean(value: String): String {
        val cleaned = value.trim().replace(Regex(""), "_").trim(*charArrayOf())
        // Only the text before the first dot is checked, so a reserved word with any extension
        // still gets the underscore prefix.
        val device = cleaned.substringBefore('.').uppercase(Locale.ROOT)
        return if (device in reserved) "_$cleaned" else cleaned
    }

    private fun normalized(value: String) = Normalizer.normalize(value, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    private fun truncate(value: String): String {
        var bytes = 0
        return buildString {
            for (codePoint in value.codePoints().toArray()) {
                val text = String(Character.toChars(codePoint))
                val size = text.toByteArray(Charsets.UTF_8).size
                // Stops at the first code point that would go over 180 bytes, so a multi-byte
                // character is never split. For example, at 179 bytes a 2-byte character is
                // dropped, along with everything after it.
                if (bytes + size > 180) break
                bytes += size
                append(text)
            }
        }.trimEnd(*charArrayOf()).ifBlank { "" }
    }
}
