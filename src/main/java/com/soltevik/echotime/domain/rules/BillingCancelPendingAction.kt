/*
 * Four outcomes cancelPendingAction picks from an order's normalized status.
 */
package com.soltevik.echotime.domain.rules

enum class BillingCancelPendingAction {
    Cancel,
    Sync,
    Clear,
    Keep
}
