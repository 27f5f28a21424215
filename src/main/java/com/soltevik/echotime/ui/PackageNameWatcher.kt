/*
 * Copies an edited field's text into a Compose state, so that the state follows each keystroke.
 */
package com.soltevik.echotime.ui

import android.text.Editable
import android.text.TextWatcher

import androidx.compose.runtime.MutableState

internal class PackageNameWatcher(private val packageName: MutableState<String>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val value = s?.toString().orEmpty()
        // Writing only on change avoids redundant state writes, and null text becomes an empty
        // string.
        if (value != packageName.value) packageName.value = value
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
