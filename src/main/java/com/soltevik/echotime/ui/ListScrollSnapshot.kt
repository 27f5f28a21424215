/*
 * Records a list's first visible index and offset, paired with a target sort order.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.SortOrder

internal data class ListScrollSnapshot(
    val firstVisibleIndex: Int,
    val firstVisibleOffset: Int,
    val targetSortOrder: SortOrder,
)
