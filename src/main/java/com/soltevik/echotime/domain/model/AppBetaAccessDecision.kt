/*
 * Either Active, or Blocked carrying a message, whether updating is allowed, and the reason.
 */
package com.soltevik.echotime.domain.model

sealed class AppBetaAccessDecision {
    data object Active : AppBetaAccessDecision()
    data class Blocked(
        val message: String,
        val allowUpdate: Boolean,
        val reason: AppBetaBlockReason
    ) : AppBetaAccessDecision()
}
