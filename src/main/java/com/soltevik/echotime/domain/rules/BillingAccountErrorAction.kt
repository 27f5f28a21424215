package com.soltevik.echotime.domain.rules

/**
 * Result of BillingAccountRules.errorAction for a failed Billing operation.
 */
enum class BillingAccountErrorAction {
    /** The operation no longer belongs to the current session. */
    Ignore,

    /** Clear the local session. */
    ClearLocalSession,

    /** Keep the session and show the error. */
    ShowError
}
