/*
 * Orders system folders by the given comparator and breaks its ties by bucketId, so folders it
 * ranks equal still get a consistent order.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.SystemFolder
import kotlin.comparisons.compareValues

class SystemFoldersThenByComparator(private val thisThenBy: Comparator<SystemFolder>) : Comparator<SystemFolder> {
    override fun compare(o: SystemFolder, o1: SystemFolder): Int {
        val primary = thisThenBy.compare(o, o1)
        return if (primary != 0) primary else compareValues(o.bucketId, o1.bucketId)
    }
}
