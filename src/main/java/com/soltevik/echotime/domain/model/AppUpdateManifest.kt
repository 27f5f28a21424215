/*
 * Immutable description of one downloadable build: version, APK URL, SHA-256 text, byte size,
 * force flag and notes.
 */
package com.soltevik.echotime.domain.model

/**
 * historyUrl defaults to null, so callers may omit it when constructing a manifest.
 */
data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val releaseDate: String,
    val apkUrl: String,
    val apkSha256: String,
    val apkSizeBytes: Long,
    val forceUpdate: Boolean,
    val notes: List<String>,
    val historyUrl: String? = null,
)
