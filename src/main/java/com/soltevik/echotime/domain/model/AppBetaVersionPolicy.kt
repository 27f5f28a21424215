/*
 * Immutable value describing one version code's status, release time, optional expiry, whether
 * updating is allowed, and a message.
 */
package com.soltevik.echotime.domain.model

data class AppBetaVersionPolicy(
    val versionCode: Int,
    val status: String,
    val releaseAtMillis: Long,
    val expiresAtMillis: Long?,
    val allowUpdate: Boolean,
    val message: String,
)
