/*
 * Names a picker scope by key and label with the item keys it covers.
 */
package com.soltevik.echotime.ui

data class PickerScope(val key: String, val label: String, val keys: Set<String>)
