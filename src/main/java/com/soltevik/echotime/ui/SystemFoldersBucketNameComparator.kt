/*
 * Orders system folders by bucket name alone, so two folders with equal names compare as 0 and
 * need a wrapping comparator to separate them.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.domain.model.SystemFolder

class SystemFoldersBucketNameComparator : Comparator<SystemFolder> {
    override fun compare(first: SystemFolder, second: SystemFolder): Int {
        return compareValues(first.bucketName, second.bucketName)
    }
}
