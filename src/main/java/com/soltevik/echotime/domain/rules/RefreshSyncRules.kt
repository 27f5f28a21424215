/*
 * Picks the stored note keys that may be deleted on refresh. A key qualifies only if it is not
 * visible and is either confirmed missing or listed as invisible under full access. The entity
 * overload leaves that last set empty.
 */
package com.soltevik.echotime.domain.rules

import com.soltevik.echotime.data.entity.PhotoNoteEntity

object RefreshSyncRules {
    fun confirmedCleanupKeys(
        storedRecords: List<PhotoNoteEntity>,
        visiblePhotoKeys: Set<String>,
        confirmedMissingPhotoKeys: Set<String>,
    ): Set<String> {
        return confirmedCleanupKeys(
            storedKeys = storedRecords.map { it.photoKey }.toSet(),
            visibleKeys = visiblePhotoKeys,
            confirmedMissingKeys = confirmedMissingPhotoKeys,
        )
    }

    fun confirmedCleanupKeys(
        storedKeys: Set<String>,
        visibleKeys: Set<String>,
        confirmedMissingKeys: Set<String>,
        fullAccessInvisibleKeys: Set<String> = emptySet(),
    ): Set<String> {
        // Example: stored {a,b,c}, visible {a}, missing {a,b} gives {b}; a stays because it is
        // visible, and c stays because nothing confirms it is gone.
        return storedKeys
            .filterNot { visibleKeys.contains(it) }
            .filter { confirmedMissingKeys.contains(it) || fullAccessInvisibleKeys.contains(it) }
            .toSet()
    }
}
