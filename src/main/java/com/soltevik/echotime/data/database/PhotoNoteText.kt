/*
 * Pairs a photo's key with its note text; equality compares both fields.
 */
package com.soltevik.echotime.data.database

data class PhotoNoteText(
    val photoKey: String,
    val noteText: String
)
