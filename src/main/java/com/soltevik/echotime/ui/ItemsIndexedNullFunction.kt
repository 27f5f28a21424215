package com.soltevik.echotime.ui

// Content type lookup: every item reports a null content type.
private class ItemsIndexedNullFunction<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps out-of-range indexes throwing, as the key lookup does.
        items[index]
        return null
    }
}
