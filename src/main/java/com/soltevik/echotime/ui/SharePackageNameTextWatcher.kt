/*
 * Copies each edit of an Android text field into a Compose state holder, so Compose code reading
 * that state sees the field's text.
 */
package com.soltevik.echotime.ui

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState

class SharePackageNameTextWatcher(
    private val packageNameState: MutableState<String>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text becomes an empty string; writing only when the text differs avoids a redundant
        // state write.
        val value = s?.toString().orEmpty()
        if (value != packageNameState.value) {
            packageNameState.value = value
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
