/*
 * Carries a payment result's error code, message and transaction identifier.
 */
package com.soltevik.echotime.data.billing

data class WechatPayCallback(
    val errCode: Int,
    val errStr: String?,
    val transaction: String?
)
