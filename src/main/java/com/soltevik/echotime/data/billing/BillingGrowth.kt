/*
 * Holds a growth level with its minimum time value, plus an optional next level and an optional
 * timeValueToNext count.
 */
package com.soltevik.echotime.data.billing

data class BillingGrowth(
    val level: Int,
    val levelCode: String,
    val displayName: String,
    val minTimeValue: Int,
    val nextLevel: BillingGrowthLevel?,
    val timeValueToNext: Int?
)
