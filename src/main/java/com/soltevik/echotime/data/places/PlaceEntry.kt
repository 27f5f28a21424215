/*
 * Holds one media_place row and decides which listing scope it matches and whether a new scan
 * should rewrite it.
 */
package com.soltevik.echotime.data.places

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "media_place")
data class PlaceEntry(
    @PrimaryKey val id: String,
    val revision: String,
    val status: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val cityId: String = "",
    val cityName: String = "",
    val placeId: String = "",
    val placeName: String = "",
    val manual: Boolean = false,
    val retryAt: Long = 0L
) {
    /**
     * Scope "c:42" drops its prefix to "42" and matches only ready entries with cityId "42";
     * unknown scopes match nothing.
     */
    fun belongsTo(scope: String): Boolean {
        return when {
            scope == "none" -> status == "none"
            scope == "pending" -> status != "ready" && status != "none"
            scope.startsWith("c:") -> status == "ready" && cityId == scope.drop(2)
            scope.startsWith("p:") -> status == "ready" && placeId == scope.drop(2)
            else -> false
        }
    }

    fun needsUpdate(nextRevision: String, now: Long): Boolean {
        // 手动设置的地名优先级最高，扫描永远不覆盖它。
        if (manual) return false
        if (revision != nextRevision) return true
        // Any status other than ready or none is retried once retryAt has passed, so retryAt 100
        // and now 150 give true.
        return (status == "ready" || status == "none") == false && retryAt <= now
    }
}
