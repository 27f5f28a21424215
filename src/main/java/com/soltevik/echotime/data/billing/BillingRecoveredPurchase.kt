package com.soltevik.echotime.data.billing

/**
 * 未指定恢复阶段时按“正在创建”处理；订单号默认取自已有订单。
 */
data class BillingRecoveredPurchase(
    val request: BillingOrderRequest,
    val order: BillingRechargeOrder?,
    val stage: String = "CREATING",
    val orderReadyAt: Long? = null,
    val orderId: String? = order?.orderId
)
