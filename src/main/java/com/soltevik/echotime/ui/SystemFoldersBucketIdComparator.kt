/*
 * Wraps another folder comparator and breaks its ties by bucket id, so folders that the primary
 * comparator ranks as equal still get a fixed order.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.SystemFolder

class SystemFoldersBucketIdComparator(
    private val primary: Comparator<SystemFolder>,
) : Comparator<SystemFolder> {
    override fun compare(first: SystemFolder, second: SystemFolder): Int {
        val primaryResult = primary.compare(first, second)
        if (primaryResult != 0) return primaryResult
        return compareValues(first.bucketId, second.bucketId)
    }
}
