/*
 * Passes a payment callback to a suspended awaiter, accepting only callbacks whose transaction
 * equals the order registered by expect.
 */
package com.soltevik.echotime.data.billing

import kotlinx.coroutines.channels.Channel

object WechatPayCallbackBus {
    @Volatile private var appId: String? = null
    @Volatile private var orderId: String? = null
    /**
     * Capacity one: a second matching callback is dropped by trySend while one waits.
     */
    private val callbacks = Channel<WechatPayCallback>(1)

    // Drops any stale callback before waiting for a new order.
    @Synchronized
    fun expect(nextAppId: String, nextOrderId: String) {
        while (callbacks.tryReceive().isSuccess) Unit
        appId = nextAppId
        orderId = nextOrderId
    }

    fun expectedAppId(): String? = appId

    @Synchronized
    fun emit(callback: WechatPayCallback) {
        if (callback.transaction == orderId) callbacks.trySend(callback)
    }

    suspend fun await(): WechatPayCallback = callbacks.receive()
}
