package com.soltevik.echotime.domain.rules

/**
 * A null current user or device id never matches the non-null scope ids.
 */
object BillingAccountRules {
    /** Return whether an in-flight operation still belongs to the current active-session snapshot. */
    fun isCurrent(
        expected: BillingAccountOperationScope,
        currentUserId: String?,
        currentDeviceId: String?,
        currentGeneration: Long,
        sessionTransitionInProgress: Boolean = false
    ): Boolean = !sessionTransitionInProgress && expected.userId == currentUserId &&
        expected.deviceId == currentDeviceId && expected.generation == currentGeneration

    /**
     * Errors of operations that are no longer current, or whose account session changed, are ignored;
     * otherwise the local session is cleared when requested, else the error is shown.
     */
    fun errorAction(
        expected: BillingAccountOperationScope,
        currentUserId: String?,
        currentDeviceId: String?,
        currentGeneration: Long,
        sessionTransitionInProgress: Boolean,
        accountSessionChanged: Boolean,
        shouldClearLocalSession: Boolean
    ): BillingAccountErrorAction = when {
        // Checked first: a stale operation is ignored even when clearing was requested.
        !isCurrent(expected, currentUserId, currentDeviceId, currentGeneration, sessionTransitionInProgress) ->
            BillingAccountErrorAction.Ignore
        // So ClearLocalSession only comes from an unchanged, current session.
        accountSessionChanged -> BillingAccountErrorAction.Ignore
        shouldClearLocalSession -> BillingAccountErrorAction.ClearLocalSession
        else -> BillingAccountErrorAction.ShowError
    }
}
