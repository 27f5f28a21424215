/*
 * Describes a benefit amount in a unit, tied to a capability family and codes, with period type,
 * time zone, carry-over flag and validity type.
 */
package com.soltevik.echotime.data.billing

data class BillingGuaranteedBenefit(
    val code: String,
    val displayName: String,
    val amount: Int,
    val unit: String,
    val capabilityFamily: String,
    val capabilityCodes: List<String>,
    val periodType: String,
    val timeZone: String,
    val carryOver: Boolean,
    val validityType: String
)
