/*
 * Speech fields for media, each with a persisted name; fromStoredName returns null when no name
 * matches.
 */
package com.soltevik.echotime.domain.model

enum class MediaSpeechField(
    val storedName: String,
) {
    Number("number"),
    Date("date"),
    Duration("duration"),
    Note("note");

    companion object {
        fun fromStoredName(value: String): MediaSpeechField? {
            return entries.firstOrNull { it.storedName == value }
        }
    }
}
