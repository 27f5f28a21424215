package com.soltevik.echotime.ui

/**
 * Content type is always null, but an out-of-range index still throws.
 */
class AiHistoryListItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read only for the index check; rows share no content type.
        items[index]
        return null
    }
}
