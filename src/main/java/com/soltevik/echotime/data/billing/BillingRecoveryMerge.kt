/*
 * Merges a locally kept BillingRecoveryRecord with an order fetched from the server, drops the
 * record once the order reaches a final status, and builds the BillingRecoveredPurchase and
 * AccountApiException values used on this recovery path.
 */
package com.soltevik.echotime.data.billing

import com.soltevik.echotime.data.account.AccountApiException

/**
 * Matched as exact, case-sensitive strings, so a code with other casing or surrounding spaces does
 * not count as a member.
 */
internal val DefiniteOrderNotCreatedCodes = setOf(
    "billing_campaign_changed",
    "billing_disabled",
    "billing_offer_unavailable",
    "billing_provider_unavailable",
    "billing_product_already_owned",
    "billing_product_refund_pending",
    "billing_purchase_pending"
)

fun mergeRecoveredBillingRecord(
    latest: BillingRecoveryRecord?,
    order: BillingRechargeOrder,
    updatedAt: Long
): BillingRecoveryRecord? {
    // A missing local record or a finished order yields null, which drops the recovery record.
    if (latest == null || isTerminalBillingOrderStatus(order.status)) return null
    // Only orderId, paymentType and updatedAt change, and all other fields carry over. A null
    // payment or payment type keeps the stored paymentType.
    return latest.copy(
        orderId = order.orderId,
        paymentType = order.payment?.type ?: latest.paymentType,
        updatedAt = updatedAt
    )
}

/**
 * Arguments are positional, so their order must match BillingRecoveredPurchase's constructor.
 * order may be null, while the record's own orderId is still passed.
 */
fun BillingRecoveryRecord.asRecoveredPurchase(order: BillingRechargeOrder?): BillingRecoveredPurchase {
    return BillingRecoveredPurchase(
        request,
        order,
        stage,
        orderReadyAt,
        orderId
    )
}

/**
 * Any status outside the four, such as "PENDING", counts as unfinished and keeps the record alive.
 */
private fun isTerminalBillingOrderStatus(status: String): Boolean {
    // Trimmed and upper-cased first, so " fulfilled " counts as terminal.
    return status.trim().uppercase() in setOf("FULFILLED", "CLOSED", "FAILED", "REFUNDED")
}

/**
 * No status code is passed, unlike the two recovery errors. Only errorCode "invalid_response"
 * identifies it.
 */
internal fun invalidBillingResponse(): AccountApiException {
    return AccountApiException(
    userMessage = "服务端返回数据异常，请稍后重试。",
    errorCode = "invalid_response"
    )
}

/**
 * Both recovery errors use status 409; only the code tells them apart.
 */
internal fun missingBillingRecovery(): AccountApiException {
    return AccountApiException(
        userMessage = "本机缺少原订单恢复信息，已停止操作。",
        statusCode = 409,
        errorCode = "billing_recovery_missing"
    )
}

internal fun completedBillingRecovery(): AccountApiException {
    return AccountApiException(
        userMessage = "原订单已由另一流程完成核对，本机不会重新创建或调起支付。",
        statusCode = 409,
        errorCode = "billing_recovery_completed"
    )
}
