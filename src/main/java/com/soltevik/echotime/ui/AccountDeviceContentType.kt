/*
 * Gives every device row a null content type; the list is still indexed first, so an index outside
 * the list throws.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.data.account.AccountDevice

class AccountDeviceContentType(
    private val items: List<AccountDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
