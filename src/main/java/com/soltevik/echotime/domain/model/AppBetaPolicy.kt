/*
 * Immutable value grouping a server timestamp, a default age limit in days, and lists of
 * per-version and disabled-version policies.
 */
package com.soltevik.echotime.domain.model

data class AppBetaPolicy(
    val serverTimeMillis: Long,
    val defaultMaxAgeDays: Int,
    val versions: List<AppBetaVersionPolicy>,
    val disabledVersions: List<AppBetaDisabledVersionPolicy>,
)
