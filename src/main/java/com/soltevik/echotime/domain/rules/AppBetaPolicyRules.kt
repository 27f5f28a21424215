/*
 * Decides whether the installed beta build may keep running, given a fetched policy and the
 * current versionCode. isAllowedPolicyUrl limits where a policy may come from. evaluate checks
 * disabledVersions first, then the matching versions entry, and returns Active or Blocked with a
 * reason. shouldPersistOfflineBlock picks which blocks to keep, and the two message functions
 * supply text when an entry's message is blank.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.AppBetaAccessDecision
import com.soltevik.echotime.domain.model.AppBetaBlockReason
import com.soltevik.echotime.domain.model.AppBetaPolicy
import java.net.URI
import java.util.Locale

internal object AppBetaPolicyRules {
    const val POLICY_URL = "https://updates.example/update/android/beta_policy.json"

    private const val UPDATE_HOST = "updates.example"
    private const val POLICY_PATH = "/update/android/beta_policy.json"
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L

    /**
     * A URI that fails to parse gives false instead of throwing. Scheme, host and path must match
     * exactly, so a trailing slash on the path is rejected.
     */
    fun isAllowedPolicyUrl(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        return uri.scheme == "https" &&
            uri.host == UPDATE_HOST &&
            uri.path == POLICY_PATH
    }

    fun evaluate(
        policy: AppBetaPolicy,
        currentVersionCode: Int
    ): AppBetaAccessDecision {
        // An entry in disabledVersions takes priority over any versions entry for the same code,
        // and only the first match counts.
        val disabled = policy.disabledVersions.firstOrNull { it.versionCode == currentVersionCode }
        if (disabled != null) {
            return AppBetaAccessDecision.Blocked(
                message = disabled.message.ifBlank { disabledMessage() },
                allowUpdate = disabled.allowUpdate,
                reason = AppBetaBlockReason.Disabled
            )
        }

        // A build that is not listed in versions has no expiry and stays Active.
        val version = policy.versions.firstOrNull { it.versionCode == currentVersionCode }
            ?: return AppBetaAccessDecision.Active

        // The status is trimmed and lowercased, so " Expired " matches. Any other status falls
        // through to the date check.
        return when (version.status.trim().lowercase(Locale.US)) {
            "disabled" -> AppBetaAccessDecision.Blocked(
                message = version.message.ifBlank { disabledMessage() },
                allowUpdate = version.allowUpdate,
                reason = AppBetaBlockReason.Disabled
            )

            "expired", "force_update" -> AppBetaAccessDecision.Blocked(
                message = version.message.ifBlank { expiredMessage() },
                allowUpdate = version.allowUpdate,
                reason = AppBetaBlockReason.Expired
            )

            else -> {
                // An explicit expiresAtMillis overrides the default. For example, releaseAtMillis
                // 1,000,000 with 7 default days gives 1,000,000 + 604,800,000 = 605,800,000.
                val expiresAt = version.expiresAtMillis
                    ?: defaultExpiresAtMillis(
                        releaseAtMillis = version.releaseAtMillis,
                        defaultMaxAgeDays = policy.defaultMaxAgeDays
                    )
                // The check uses the policy's server time, not the device clock. An expiry of 0
                // means the build never expires, and a time equal to the expiry still counts as
                // active.
                if (expiresAt > 0L && policy.serverTimeMillis > expiresAt) {
                    AppBetaAccessDecision.Blocked(
                        message = version.message.ifBlank { expiredMessage() },
                        allowUpdate = version.allowUpdate,
                        reason = AppBetaBlockReason.Expired
                    )
                } else {
                    AppBetaAccessDecision.Active
                }
            }
        }
    }

    /**
     * Only Disabled blocks qualify; Expired blocks are not persisted.
     */
    fun shouldPersistOfflineBlock(decision: AppBetaAccessDecision): Boolean =
        decision is AppBetaAccessDecision.Blocked &&
            decision.reason == AppBetaBlockReason.Disabled

    fun expiredMessage(): String =
        "当前内测版本已过期，请更新后继续使用。"

    fun disabledMessage(): String =
        "当前内测版本已停用，请联系发布者获取新版本。"

    private fun defaultExpiresAtMillis(
        releaseAtMillis: Long,
        defaultMaxAgeDays: Int
    ): Long {
        // Without a positive release date there is no default expiry. Negative day counts are
        // treated as 0, so the expiry equals the release time.
        if (releaseAtMillis <= 0L) return 0L
        val days = defaultMaxAgeDays.coerceAtLeast(0)
        return releaseAtMillis + days.toLong() * MILLIS_PER_DAY
    }
}
