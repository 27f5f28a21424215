/*
 * Row content for the archive multi-select actions. It holds a string list, an index and three
 * callbacks, and each call forwards them to archiveMultiSelectActionsRowContent together with the
 * RowScope, the nullable composer and the change mask. This class does no layout of its own.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

internal class ArchiveMultiSelectActionsContent(
    private val items: List<String>,
    private val index: Int,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
) : Function3<RowScope, Composer?, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer?,
        changed: Int,
    ) {
        archiveMultiSelectActionsRowContent(
            items = items,
            index = index,
            onFirst = onFirst,
            onSecond = onSecond,
            onThird = onThird,
            rowScope = rowScope,
            composer = composer,
            changed = changed,
        )
    }
}
