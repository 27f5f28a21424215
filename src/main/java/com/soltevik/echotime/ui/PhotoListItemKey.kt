/*
 * Turns an (index, item) key function into an index-only one; an out-of-range index throws.
 */
package com.soltevik.echotime.ui

private fun photoListItemKey(
    key: (Int, Any) -> Any,
    items: List<Any>,
): (Int) -> Any = { index ->
    key(index, items[index])
}
