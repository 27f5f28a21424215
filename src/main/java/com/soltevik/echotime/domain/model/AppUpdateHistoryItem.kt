/*
 * Immutable record of one version's code, name, release date, title and note lines.
 */
package com.soltevik.echotime.domain.model

data class AppUpdateHistoryItem(
    val versionCode: Int,
    val versionName: String,
    val releaseDate: String,
    val title: String,
    val notes: List<String>,
)
