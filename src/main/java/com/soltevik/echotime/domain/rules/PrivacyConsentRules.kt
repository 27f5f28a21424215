/*
 * Consent counts only when the stored version exactly matches CURRENT_VERSION, so null or any
 * older value means consent must be asked again.
 */
package com.soltevik.echotime.domain.rules

object PrivacyConsentRules {
    const val CURRENT_VERSION = "2026-08-12-v1"
    const val MINIMUM_AGE = 14
    const val PERSONAL_INFORMATION_LIST_URL =
        "https://app.example/personal-information.html"
    const val THIRD_PARTY_SHARING_LIST_URL =
        "https://app.example/third-party-sharing.html"

    fun isAccepted(storedVersion: String?): Boolean {
        return storedVersion == CURRENT_VERSION
    }
}
