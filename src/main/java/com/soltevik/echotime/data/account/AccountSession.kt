/*
 * Pairs a user and device with their access and refresh tokens and expiry.
 */
package com.soltevik.echotime.data.account

data class AccountSession(
    val userId: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long
)
