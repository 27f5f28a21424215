/*
 * Returns a null content type for every index, after indexing the list.
 */
package com.soltevik.echotime.ui

internal class SelectNoContentTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
