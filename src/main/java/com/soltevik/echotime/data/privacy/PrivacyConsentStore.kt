/*
 * Stores which privacy-policy version was accepted in private SharedPreferences. accept always
 * writes PrivacyConsentRules.CURRENT_VERSION, and isAccepted passes the stored string to
 * PrivacyConsentRules to judge, or null when nothing was saved.
 */
package com.soltevik.echotime.data.privacy

import android.content.Context
import com.soltevik.echotime.domain.rules.PrivacyConsentRules

/**
 * Keeps the accepted privacy-policy version on this device; only the current version counts.
 */
object PrivacyConsentStore {
    fun isAccepted(context: Context): Boolean =
        PrivacyConsentRules.isAccepted(preferences(context).getString(KEY_ACCEPTED_VERSION, null))

    fun accept(context: Context) {
        // apply writes to disk in the background, but isAccepted can read the new value at once.
        preferences(context).edit()
            .putString(KEY_ACCEPTED_VERSION, PrivacyConsentRules.CURRENT_VERSION)
            .apply()
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}

private const val PREFERENCES_NAME = "echotime_privacy_consent"

private const val KEY_ACCEPTED_VERSION = "accepted_version"
