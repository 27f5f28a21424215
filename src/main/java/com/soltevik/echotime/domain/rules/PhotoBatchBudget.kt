/*
 * Works out how many images in a batch the free quota covers and what the rest cost in points.
 * Each property is computed once, when the object is built, through pointsFor and canStart.
 */
package com.soltevik.echotime.domain.rules

data class PhotoBatchBudget(
    val count: Int,
    val remainingQuota: Int,
    val pointsPerImage: Int,
    val availablePoints: Int?,
) {
    val quotaOnlyCount = minOf(count, remainingQuota.coerceAtLeast(0))
    val pointsNeeded = pointsFor(count)
    val missingPoints = availablePoints?.let { (pointsNeeded - it).coerceAtLeast(0) }
    val canFundAll = canStart(count, pointsNeeded)

    /**
     * Only items beyond the quota cost points, and negative inputs count as zero. For example, 10
     * items with quota 3 at 2 points each cost 14.
     */
    fun pointsFor(itemCount: Int) =
        (itemCount - remainingQuota.coerceAtLeast(0)).coerceAtLeast(0) * pointsPerImage.coerceAtLeast(0)

    fun canStart(itemCount: Int, maxPoints: Int): Boolean {
        if (itemCount !in 1..count || maxPoints < 0) return false
        val points = pointsFor(itemCount)
        // A batch that needs zero points can start even when availablePoints is null. Otherwise a
        // known balance must cover the cost.
        return points <= maxPoints && (points == 0 || availablePoints != null && availablePoints >= points)
    }
}
