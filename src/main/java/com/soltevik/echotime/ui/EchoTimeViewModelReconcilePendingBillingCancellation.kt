/*
 * Reconciles an order's pending cancellation for one account scope, optionally recording the
 * cancel intent first, then copies the returned order into UI state. Account API failures either
 * clear the local session or keep the cancel-pending message, and are ignored once the account has
 * changed.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiErrorRules
import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.billing.BillingRechargeOrder
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import com.soltevik.echotime.domain.rules.BillingRules

internal suspend fun EchoTimeViewModel.reconcilePendingBillingCancellation(
    markIntent: Boolean,
    orderId: String,
    localMessage: String?,
    scope: BillingAccountOperationScope
) {
    try {
        if (markIntent)
            billingRepository.markCancelPending(orderId, scope.userId, scope.deviceId)
        val order = billingRepository.reconcileCancelPending(orderId, scope.userId, scope.deviceId)
        // Status is trimmed and upper-cased, so " closed " also counts as closed.
        val closed = order.status.trim().uppercase() == "CLOSED"
        updateBillingState(scope) {
            it.cancelledBillingState(closed, order)
        }
        if (closed)
            // A caller-supplied message replaces the default closed-order notice.
            postBillingMessage(scope, localMessage ?: "原订单已关闭。")
        // The refresh is skipped when another account became current during the calls.
        if (isCurrentBillingAccount(scope))
            refreshBilling(false)
    } catch (error: AccountApiException) {
        // Errors for an account that is no longer current are dropped without touching state.
        if (!isCurrentBillingAccount(scope))
            return
        val clearedSession = AccountApiErrorRules.shouldClearLocalSession(error)
        if (clearedSession)
            clearAccountState()
        else
            updateBillingState(scope) { it.pendingCancelState() }
        postBillingMessage(scope, error.userMessage)
    }
}

private fun EchoTimeUiState.cancelledBillingState(
    closed: Boolean,
    order: BillingRechargeOrder
) = copy(
    billingError = null,
    billingMessage = when {
        closed -> "订单已关闭。"
        // PAID or FULFILLED orders report that cancellation is impossible, while other statuses
        // show their display text as still awaiting confirmation.
        order.status.trim().uppercase() in setOf("PAID", "FULFILLED") ->
            "订单已支付，无法取消。请查看到账状态。"
        else -> "原订单取消状态仍待确认：${BillingRules.orderStatusText(order.status)}。"
    },
    billingOrder = order,
    billingPaymentRequest = null
)

private fun EchoTimeUiState.pendingCancelState() = copy(
    billingError = null,
    billingMessage = "原订单取消状态尚未确认，取消意图已保留；稍后可再次核对，不会自动重拉支付。"
)
