/*
 * Normalized guaranteed-benefit record: data-class equality compares every field, while the
 * natural ordering, used when benefit lists are sorted before comparison, looks only at code, then
 * displayName, then amount.
 */
package com.soltevik.echotime.domain.rules

import kotlin.comparisons.compareValuesBy

internal data class BenefitSnapshot(
    val code: String,
    val displayName: String,
    val amount: Int,
    val unit: String,
    val capabilityFamily: String,
    val capabilityCodes: String,
    val periodType: String,
    val timeZone: String,
    val carryOver: Boolean,
    val validityType: String
) : Comparable<BenefitSnapshot> {
    override fun compareTo(other: BenefitSnapshot): Int = compareValuesBy(this, other,
        { it.code },
        { it.displayName },
        { it.amount }
    )
}
