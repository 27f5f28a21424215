/*
 * Holds one grant tagged with a sequence number and orders grants by sequence first, with the
 * other fields only breaking ties.
 */
package com.soltevik.echotime.domain.rules

import kotlin.comparisons.compareValuesBy

internal data class FrozenOrderGrantSnapshot(
    val sequence: Int,
    val source: String,
    val type: String,
    val code: String,
    val amount: Int,
) : Comparable<FrozenOrderGrantSnapshot> {
    override fun compareTo(other: FrozenOrderGrantSnapshot): Int {
        // compareValuesBy stops at the first field that differs, so sequence 1 sorts before
        // sequence 2 whatever the source or amount.
        return compareValuesBy(this, other, {
            it.sequence
        }, {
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
