/*
 * Bundles level details, a single image-AI quota period and the active entitlement codes as
 * strings.
 */
package com.soltevik.echotime.data.billing

data class BillingBenefits(
    val levelCode: String,
    val levelName: String,
    val growthValue: Int,
    val imageAi: BillingBenefitPeriod,
    val activeEntitlements: List<String>
)
