/*
 * Reconciles a recharge order whose payment outcome is unknown, for one billing account scope. The
 * order can first be marked unknown, then the repository reconciles it, and the result is written
 * to UI state. On AccountApiException the view model's stop check runs first. Otherwise a waiting
 * message is shown, and the error is posted unless it is billing_payment_unconfirmed. Automatic
 * reconciliation restarts in finally on every path, including the early return.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountApiException
import com.soltevik.echotime.data.billing.BillingRechargeOrder
import com.soltevik.echotime.domain.rules.BillingAccountOperationScope
import com.soltevik.echotime.domain.rules.BillingRules

internal class ReconcileUnknownBillingPayment(
    private val viewModel: EchoTimeViewModel,
    private val orderId: String,
    private val markUnknown: Boolean,
) {
    suspend fun invoke(scope: BillingAccountOperationScope) {
        try {
            if (markUnknown) {
                viewModel.billingRepository.markPaymentUnknown(orderId, scope.userId, scope.deviceId)
            }
            val order = viewModel.billingRepository.reconcilePaymentUnknown(orderId, scope.userId, scope.deviceId)
            // Pending orders are stored in state but not applied; only settled statuses go through
            // applySettledBillingOrder.
            if (!BillingRules.isOrderPending(order.status)) {
                viewModel.applySettledBillingOrder(order, scope)
            }
            viewModel.updateBillingState(scope) { current ->
                billingOrderState(order, current)
            }
            // Billing is refreshed only while scope is still the current billing account.
            if (viewModel.isCurrentBillingAccount(scope)) {
                viewModel.refreshBilling(false)
            }
        } catch (throwable: AccountApiException) {
            if (viewModel.shouldStopBillingErrorHandling(scope, throwable)) {
                return
            }
            viewModel.updateBillingState(scope) { current ->
                waitingState(current)
            }
            if (throwable.errorCode != "billing_payment_unconfirmed") {
                viewModel.postBillingMessage(scope, throwable.userMessage)
            }
        } finally {
            // Polling resumes whatever the outcome of this attempt.
            viewModel.startAutomaticPaymentReconciliation()
        }
    }

    /**
     * Clears the payment request as well as the error, so the UI keeps the order and its status
     * text without a pending payment.
     */
    private fun billingOrderState(
        order: BillingRechargeOrder,
        current: EchoTimeUiState,
    ): EchoTimeUiState = current.copy(
        billingError = null,
        billingMessage = "订单状态：${BillingRules.orderStatusText(order.status)}。不会自动重新调起支付。",
        billingOrder = order,
        billingPaymentRequest = null,
    )

    private fun waitingState(current: EchoTimeUiState): EchoTimeUiState = current.copy(
        billingError = null,
        billingMessage = "正在自动确认支付结果，请稍候。",
    )
}
