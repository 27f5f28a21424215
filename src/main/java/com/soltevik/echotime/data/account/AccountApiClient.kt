/*
 * Wraps the account server's JSON HTTP API as blocking calls, one public method per endpoint. Each
 * method builds its body with AccountApiJson and sends it through the private request helper. When
 * the endpoint returns data, the response text is parsed inside parsed. request checks the full
 * URL against AccountServerRules before touching the network. It adds a Bearer header when a
 * non-blank access token is given, and turns a non-2xx status, a network or I/O failure, or an
 * unreadable success body into an AccountApiException. Calls use execute, so they block the
 * calling thread.
 */
package com.soltevik.echotime.data.account

import com.soltevik.echotime.domain.rules.AccountServerRules
import java.net.URLEncoder
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException

/**
 * baseUrl is joined to each path by plain concatenation, so a baseUrl ending in "/" yields a
 * doubled slash such as "//api/v1/me".
 */
class AccountApiClient(
    private val baseUrl: String = "https://api.account-service.example",
    private val client: OkHttpClient = DefaultAccountOkHttpClient
) {
    /**
     * Returns nothing: the response body is read but discarded, so only a failure, thrown as
     * AccountApiException, tells the caller anything.
     */
    fun requestSms(phone: String, deviceKey: String) {
        request(
            method = "POST",
            path = "/api/v1/auth/sms/request",
            body = AccountApiJson.smsRequestBody(phone, deviceKey)
        )
    }

    fun loginWithSms(phone: String, code: String, deviceName: String, appVersion: String): AccountSession {
        return parsed { AccountApiJson.parseLoginResponse(
            request(
                method = "POST",
                path = "/api/v1/auth/sms/login",
                body = AccountApiJson.smsLoginBody(phone, code, deviceName, appVersion)
            )
        ) }
    }

    /**
     * Sends only the refresh token and no Authorization header; the current session is also handed
     * to the parser together with the response text.
     */
    fun refresh(session: AccountSession): AccountSession {
        return parsed { AccountApiJson.parseRefreshResponse(
            request(
                method = "POST",
                path = "/api/v1/auth/refresh",
                body = AccountApiJson.refreshBody(session.refreshToken)
            ),
            session
        ) }
    }

    @Throws(JSONException::class)
    fun logout(refreshToken: String) {
        request(
            method = "POST",
            path = "/api/v1/auth/logout",
            body = AccountApiJson.logoutBody(refreshToken)
        )
    }

    fun me(accessToken: String): AccountProfile {
        return parsed { AccountApiJson.parseMeResponse(
            request(
                method = "GET",
                path = "/api/v1/me",
                accessToken = accessToken
            )
        ) }
    }

    fun updateNickname(accessToken: String, nickname: String?): AccountProfile {
        return parsed { AccountApiJson.parseMeResponse(
            request(
                method = "PATCH",
                path = "/api/v1/me",
                body = AccountApiJson.updateNicknameBody(nickname),
                accessToken = accessToken
            )
        ) }
    }

    fun requestPhoneChangeSms(accessToken: String, phone: String, deviceKey: String) {
        request(
            method = "POST",
            path = "/api/v1/me/phone/sms/request",
            body = AccountApiJson.phoneChangeSmsRequestBody(phone, deviceKey),
            accessToken = accessToken
        )
    }

    fun requestAccountDeleteSms(accessToken: String, deviceKey: String) {
        request(
            method = "POST",
            path = "/api/v1/me/delete/sms/request",
            body = AccountApiJson.accountDeleteSmsRequestBody(deviceKey),
            accessToken = accessToken
        )
    }

    fun changePhone(accessToken: String, phone: String, code: String): AccountProfile {
        return parsed { AccountApiJson.parseMeResponse(
            request(
                method = "PATCH",
                path = "/api/v1/me/phone",
                body = AccountApiJson.changePhoneBody(phone, code),
                accessToken = accessToken
            )
        ) }
    }

    /**
     * No body is given, so applyMethod sends this POST with an empty body.
     */
    fun logoutAll(accessToken: String) {
        request(
            method = "POST",
            path = "/api/v1/auth/logout-all",
            accessToken = accessToken
        )
    }

    /**
     * A DELETE that carries a JSON body; applyMethod takes its first branch because the body is
     * non-null.
     */
    fun deleteAccount(accessToken: String, code: String, confirmed: Boolean) {
        request(
            method = "DELETE",
            path = "/api/v1/me",
            body = AccountApiJson.deleteAccountBody(code, confirmed),
            accessToken = accessToken
        )
    }

    fun devices(accessToken: String): List<AccountDevice> {
        return parsed { AccountApiJson.parseDevicesResponse(
            request(
                method = "GET",
                path = "/api/v1/devices",
                accessToken = accessToken
            )
        ) }
    }

    /**
     * The id is form-encoded so it stays a single path segment; for example "a b/c" becomes
     * "a+b%2Fc".
     */
    fun revokeDevice(accessToken: String, deviceId: String) {
        request(
            method = "DELETE",
            path = "/api/v1/devices/${URLEncoder.encode(deviceId, Charsets.UTF_8.name())}",
            accessToken = accessToken
        )
    }

    // A success response that can't be read is reported like any other failure.
    private inline fun <T> parsed(parse: () -> T): T = try {
        // The lambda also runs the request itself; an AccountApiException from it is not a
        // JSONException and passes through untouched.
        parse()
    } catch (exception: JSONException) {
        throw AccountApiException(userMessage = AccountNetworkFailureRules.message(exception), cause = exception)
    }

    private fun request(
        method: String,
        path: String,
        body: String? = null,
        accessToken: String? = null
    ): String {
        val requestUrl = baseUrl + path
        // Checked before the try block, so a rejected URL throws its own AccountApiException
        // without any network call.
        if (!AccountServerRules.isAllowedApiUrl(requestUrl)) {
            throw AccountApiException("服务端地址配置异常。")
        }
        return try {
            val requestBuilder = Request.Builder()
                .url(requestUrl)
                .header("Accept", "application/json")
            if (!accessToken.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $accessToken")
            }
            val request = requestBuilder
                .applyMethod(method, body)
                .build()
            // use closes the response on every path, including the throw below; a missing body is
            // read as an empty string.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // The HTTP status and the server-supplied code are kept on the exception for
                    // AccountApiErrorRules, which reads both; the message comes from the error
                    // body.
                    val error = AccountApiJson.parseError(responseBody)
                    throw AccountApiException(
                        userMessage = error.message,
                        statusCode = response.code,
                        errorCode = error.code
                    )
                }
                responseBody
            }
        } catch (exception: AccountApiException) {
            throw exception
        } catch (exception: Throwable) {
            // Any other failure (network, I/O) is reported as an AccountApiException
            throw AccountApiException(
                userMessage = AccountNetworkFailureRules.message(exception),
                cause = exception
            )
        }
    }
}
