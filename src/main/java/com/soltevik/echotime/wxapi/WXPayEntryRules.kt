/*
 * Finish at once exactly when the SDK left the intent unhandled.
 */
package com.soltevik.echotime.wxapi

internal object WXPayEntryRules {
    fun shouldFinishImmediately(handleIntentResult: Boolean): Boolean = !handleIntentResult
}
