/*
 * Gives the lazy list a key for each index by passing the index and items[index] to the supplied
 * key function.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountDevice

internal class AccountDevicesItemKey(
    private val key: (Int, AccountDevice) -> Any,
    private val items: List<AccountDevice>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
