/*
 * Wraps the entitlements in one value, and equality compares the items list element by element.
 */
package com.soltevik.echotime.data.billing

data class BillingEntitlementList(
    val items: List<BillingEntitlement>
)
