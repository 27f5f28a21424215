/*
 * Reads items[index], so a bad index still throws, then returns null as every row's content type.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountDevice

internal class AccountDevicesItemType(
    private val items: List<AccountDevice>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
