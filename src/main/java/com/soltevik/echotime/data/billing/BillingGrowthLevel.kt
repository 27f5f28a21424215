/*
 * Describes one growth level by number, code, display name and minimum time value.
 */
package com.soltevik.echotime.data.billing

data class BillingGrowthLevel(
    val level: Int,
    val levelCode: String,
    val displayName: String,
    val minTimeValue: Int
)
