/*
 * Gives the reason held by a Blocked decision: Expired or Disabled.
 */
package com.soltevik.echotime.domain.model

enum class AppBetaBlockReason {
    Expired,
    Disabled
}
