/*
 * Checks AppBetaPolicyRules.evaluate, which turns a server AppBetaPolicy and the installed code
 * 108 into either Active or Blocked. A Blocked result carries a message, an update flag and a
 * reason. The helpers build one version entry and a policy stamped with the fixed server time, so
 * expiry is measured against that time. Further checks cover which blocks are kept for offline use
 * and which policy address is accepted.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.domain.model.AppBetaAccessDecision
import com.soltevik.echotime.domain.model.AppBetaAccessDecision.Active
import com.soltevik.echotime.domain.model.AppBetaAccessDecision.Blocked
import com.soltevik.echotime.domain.model.AppBetaBlockReason.Disabled
import com.soltevik.echotime.domain.model.AppBetaBlockReason.Expired
import com.soltevik.echotime.domain.model.AppBetaDisabledVersionPolicy
import com.soltevik.echotime.domain.model.AppBetaPolicy
import com.soltevik.echotime.domain.model.AppBetaVersionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppBetaPolicyRulesTest {
    /**
     * One day in milliseconds, 86_400_000.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * The server time, in epoch milliseconds, carried by every policy built here.
     */
    private val server = 1_800_000_000_000L

    /**
     * Every entry is for version 108, the code that decide evaluates. By default an entry is
     * active, released at 0, has no explicit expiry, allows updates and carries no message.
     */
    private fun version(
        status: String = "active",
        releaseAt: Long = 0L,
        expiresAt: Long? = null,
        allowUpdate: Boolean = true,
        message: String = "",
    ) = AppBetaVersionPolicy(108, status, releaseAt, expiresAt, allowUpdate, message)

    /**
     * Policies default to a 7-day maximum age and an empty disabled list.
     */
    private fun decide(
        vararg versions: AppBetaVersionPolicy,
        disabled: List<AppBetaDisabledVersionPolicy> = emptyList(),
        maxAgeDays: Int = 7,
    ): AppBetaAccessDecision =
        AppBetaPolicyRules.evaluate(AppBetaPolicy(server, maxAgeDays, versions.toList(), disabled), 108)

    @Test
    fun statusesBlockWithTheirReasonAndDefaultMessages() {
        // " Disabled " is trimmed and case-folded. The update flag follows the entry, true here
        // and false when allowUpdate is false, and force_update counts as Expired with the entry's
        // own message in place of the default.
        assertEquals(Blocked(AppBetaPolicyRules.disabledMessage(), true, Disabled), decide(version(" Disabled ")))
        assertEquals(Blocked(AppBetaPolicyRules.expiredMessage(), false, Expired), decide(version("expired", allowUpdate = false)))
        assertEquals(Blocked("请更新", true, Expired), decide(version("force_update", message = "请更新")))
        // A listed disabled version wins over an active entry, and by default allows no update.
        assertEquals(
            Blocked(AppBetaPolicyRules.disabledMessage(), false, Disabled),
            decide(version(), disabled = listOf(AppBetaDisabledVersionPolicy(108, false, "")))
        )
        // Other versions' entries do not touch this one.
        assertEquals(Active, decide(disabled = listOf(AppBetaDisabledVersionPolicy(107, false, ""))))
    }

    @Test
    fun expiryCountsOnTheServersClock() {
        // An expiry equal to the server time is still active, and one millisecond earlier blocks
        // with Expired.
        assertEquals(Active, decide(version(expiresAt = server)))
        assertEquals(Expired, (decide(version(expiresAt = server - 1)) as Blocked).reason)
        // Without an explicit expiry the release time plus the default age applies.
        assertEquals(Active, decide(version(releaseAt = server - 7 * day)))
        // 7 * day - 1 after release is one millisecond past the 7-day default, and 2 days against
        // a 1-day maximum also blocks.
        assertTrue(decide(version(releaseAt = server - 7 * day - 1)) is Blocked)
        assertTrue(decide(version(releaseAt = server - 2 * day), maxAgeDays = 1) is Blocked)
        // An unknown status still expires; no release time means no expiry.
        assertTrue(decide(version("paused", expiresAt = server - 1)) is Blocked)
        assertEquals(Active, decide(version(releaseAt = 0L)))
        // An explicit expiry wins over the default age.
        assertEquals(Active, decide(version(releaseAt = server - 30 * day, expiresAt = server + day)))
    }

    @Test
    fun onlyDisabledBlocksAreKeptForOfflineUse() {
        // Only Disabled blocks persist; Expired and Active do not.
        assertTrue(AppBetaPolicyRules.shouldPersistOfflineBlock(Blocked("", false, Disabled)))
        assertFalse(AppBetaPolicyRules.shouldPersistOfflineBlock(Blocked("", true, Expired)))
        assertFalse(AppBetaPolicyRules.shouldPersistOfflineBlock(Active))
        assertTrue(AppBetaPolicyRules.isAllowedPolicyUrl(AppBetaPolicyRules.POLICY_URL))
        // The plain http form of an update address is refused.
        assertFalse(AppBetaPolicyRules.isAllowedPolicyUrl("http://updates.example/update/android/beta_policy.json"))
    }
}
