/*
 * One device entry from parseDevicesResponse; revokedAt is null when the response has no such
 * value.
 */
package com.soltevik.echotime.data.account

data class AccountDevice(
    val id: String,
    val platform: String,
    val deviceName: String,
    val appVersion: String,
    val lastSeenAt: Long,
    val revokedAt: Long?,
)
