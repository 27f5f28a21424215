// A STAND-IN, not the real service: the place part of api.sample-host.example (/api/v1/places/reverse?lat=&lng=).
// It names coordinates after the nearest of a small table of real landmarks (great-circle distance, haversine), within
// MAX_KM of it; farther coordinates are 404 not_found.
package stubs

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object StubPlaces {
    private const val MAX_KM = 50.0

    private class Landmark(val cityId: String, val cityName: String, val placeId: String, val placeName: String, val lat: Double, val lng: Double)

    private val landmarks = listOf(
        Landmark("110100", "北京市", "bj-tiananmen", "天安门广场", 39.9055, 116.3976),
        Landmark("110100", "北京市", "bj-summer-palace", "颐和园", 39.9999, 116.2755),
        Landmark("310100", "上海市", "sh-bund", "外滩", 31.2400, 121.4900),
        Landmark("330100", "杭州市", "hz-west-lake", "西湖", 30.2431, 120.1500),
        Landmark("330100", "杭州市", "hz-lingyin", "灵隐寺", 30.2408, 120.1017),
        Landmark("440100", "广州市", "gz-canton-tower", "广州塔", 23.1064, 113.3245),
        Landmark("510100", "成都市", "cd-kuanzhai", "宽窄巷子", 30.6700, 104.0550),
        Landmark("610100", "西安市", "xa-bell-tower", "钟楼", 34.2610, 108.9423),
    )

    fun handle(call: StubCall): Any? {
        if (!call.at("GET", "places/reverse")) return null
        val lat = call.query["lat"]?.toDoubleOrNull() ?: throw StubError(400, "bad_request", "缺少参数 lat。")
        val lng = call.query["lng"]?.toDoubleOrNull() ?: throw StubError(400, "bad_request", "缺少参数 lng。")
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) throw StubError(400, "bad_request", "坐标无效。")
        val (nearest, km) = landmarks.map { it to distanceKm(lat, lng, it.lat, it.lng) }.minBy { it.second }
        if (km > MAX_KM) throw StubError(404, "not_found", "未找到地点。")
        return obj("cityId" to nearest.cityId, "cityName" to nearest.cityName, "placeId" to nearest.placeId, "placeName" to nearest.placeName, "distanceKm" to km)
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
