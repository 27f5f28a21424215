/*
 * Decides whether a captured quote scope still matches the live account, local media key and quote
 * client request id.
 */
package com.soltevik.echotime.domain.rules

object AiQuoteAccountRules {
    /**
     * Every field must be equal, so any null current value gives false.
     */
    fun isCurrent(
        expected: AiQuoteOperationScope,
        currentAccount: BillingAccountOperationScope?,
        currentLocalMediaKey: String?,
        currentQuoteClientRequestId: String?
    ): Boolean =
        expected.account == currentAccount &&
            expected.localMediaKey == currentLocalMediaKey &&
            expected.quoteClientRequestId == currentQuoteClientRequestId
}
