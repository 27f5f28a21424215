package com.soltevik.echotime.data.account

import java.net.SocketException
import java.net.UnknownHostException

internal object AccountNetworkFailureRules {

    /**
     * Callers get one of only two fixed messages; the exception's own text is never shown.
     */
    fun message(error: Throwable): String {
        return if (isNoNetworkFailure(error)) {
            "连接网络异常，请检查网络连接。"
        } else {
            "连接服务器失败。"
        }
    }

    // Looks through the cause chain for a host lookup failure or a network-related socket error.
    private fun isNoNetworkFailure(throwable: Throwable): Boolean {
        return when {
            throwable is UnknownHostException -> true
            // Other socket errors, such as resets, fall through to the cause chain. If no match is
            // found there, they get the server message.
            throwable is SocketException &&
                throwable.message.orEmpty().contains("network", ignoreCase = true) -> true
            else -> throwable.cause?.let(::isNoNetworkFailure) == true
        }
    }
}
