/*
 * Result of an update download: a ready file path or a failure message.
 */
package com.soltevik.echotime.data.update

sealed class AppUpdateDownloadResult {
    data class Ready(val filePath: String) : AppUpdateDownloadResult()
    data class Failed(val message: String) : AppUpdateDownloadResult()
}
