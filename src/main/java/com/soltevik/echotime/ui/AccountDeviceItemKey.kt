/*
 * Turns an (index, device) key function into an index-only lookup by reading the device from items
 * first.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountDevice

class AccountDeviceItemKey(
    private val key: (index: Int, item: AccountDevice) -> Any,
    private val items: List<AccountDevice>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
