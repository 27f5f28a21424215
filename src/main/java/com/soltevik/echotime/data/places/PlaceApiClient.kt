package com.soltevik.echotime.data.places

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.account.AccountApiJson
import com.soltevik.echotime.data.account.AccountNetworkFailureRules
import com.soltevik.echotime.data.account.DefaultAccountOkHttpClient
import com.soltevik.echotime.domain.rules.AccountServerRules
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/** The city and the place a pair of coordinates lies in, as the place service names them. */
data class PlaceName(val cityId: String, val cityName: String, val placeId: String, val placeName: String)

/**
 * Blocking client of the place service: each call runs on the calling thread and reports every
 * failure as AccountApiException. Only the coordinates are sent.
 */
class PlaceApiClient(
    private val baseUrl: String = AccountServerRules.SERVER_BASE_URL,
    private val client: OkHttpClient = DefaultAccountOkHttpClient
) {
    fun reverse(latitude: Double, longitude: Double): PlaceName {
        return try {
            val json = JSONObject(request(String.format(Locale.US, "/api/v1/places/reverse?lat=%.6f&lng=%.6f", latitude, longitude)))
            PlaceName(json.getString("cityId"), json.getString("cityName"), json.getString("placeId"), json.getString("placeName"))
        } catch (exception: JSONException) {
            throw AccountApiException(userMessage = AccountNetworkFailureRules.message(exception), cause = exception)
        }
    }

    private fun request(path: String): String {
        // The full URL is checked before any request is built.
        val requestUrl = baseUrl + path
        if (!AccountServerRules.isAllowedApiUrl(requestUrl)) {
            throw AccountApiException("服务端地址配置异常。")
        }
        return try {
            val request = Request.Builder().url(requestUrl).header("Accept", "application/json").get().build()
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val error = AccountApiJson.parseError(responseBody)
                    throw AccountApiException(userMessage = error.message, statusCode = response.code, errorCode = error.code)
                }
                responseBody
            }
        } catch (exception: AccountApiException) {
            throw exception
        } catch (exception: Throwable) {
            throw AccountApiException(userMessage = AccountNetworkFailureRules.message(exception), cause = exception)
        }
    }
}
