/*
 * Holds one grant without a sequence and orders grants by source, then type, code and amount.
 */
package com.soltevik.echotime.domain.rules

import kotlin.comparisons.compareValuesBy

internal data class GrantSnapshot(
    val source: String,
    val type: String,
    val code: String,
    val amount: Int,
) : Comparable<GrantSnapshot> {
    /**
     * Every property is compared, so compareTo returns zero exactly when the data-class equals
     * holds.
     */
    override fun compareTo(other: GrantSnapshot): Int {
        return compareValuesBy(this, other, {
            it.source
        }, {
            it.type
        }, {
            it.code
        }, {
            it.amount
        })
    }
}
