/*
 * Holds an account's id, status, nickname and optional masked phone, IP and last-use details.
 */
package com.soltevik.echotime.data.account

data class AccountProfile(
    val userId: String,
    val status: String,
    val nickname: String?,
    val phoneMasked: String? = null,
    val lastLoginIp: String? = null,
    val lastUsedIp: String? = null,
    val lastUsedAt: Long? = null
)
