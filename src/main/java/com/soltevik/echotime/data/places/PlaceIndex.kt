/*
 * Builds display rows from place entries, counting only entries whose status is "ready". With no
 * city given, it returns one row per city, sorted by title, then the operational rows; with a
 * city, it returns an all row followed by that city's places, sorted by title.
 */
package com.soltevik.echotime.data.places

object PlaceIndex {
    fun rows(entries: List<PlaceEntry>, city: String? = null): List<PlaceRow> {
        if (city != null) {
            // The all row counts every ready entry in the city, so it equals the sum of the place
            // counts.
            val ready = entries.filter { it.status == "ready" && it.cityId == city }
            val all = PlaceRow("c:$city", "全部", ready.size)
            // Each row takes its title from the group's first entry; for example, three ready
            // entries sharing placeId 7 give the row p:7 with count 3.
            val places = ready.groupBy { it.placeId }.map { (id, rows) ->
                PlaceRow("p:$id", rows.first().placeName, rows.size)
            }.sortedBy { it.title }
            return listOf(all) + places
        }
        val cities = entries.filter { it.status == "ready" }.groupBy { it.cityId }.map { (id, rows) ->
            PlaceRow(id, rows.first().cityName, rows.size, opensCity = true)
        }.sortedBy { it.title }
        // Extra rows for entries without a usable place, counted over all entries and shown only when non-empty
        val operational = listOf("none" to "未记录地点", "pending" to "待更新地点").mapNotNull { (status, title) ->
            entries.count { it.belongsTo(status) }.takeIf { it > 0 }?.let {
                PlaceRow(status, title, it)
            }
        }
        return cities + operational
    }
}
