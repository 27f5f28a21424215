/*
 * Two storefronts, each pairing a display title with a product-type string.
 */
package com.soltevik.echotime.ui

internal enum class BillingStorefront(val title: String, val productType: String) {
    TimePoints("时光点充值", "TIME_POINTS"),
    Entitlements("权益中心", "ENTITLEMENT"),
}
