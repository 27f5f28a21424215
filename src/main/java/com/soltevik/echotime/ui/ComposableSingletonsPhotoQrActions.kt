/*
 * Keeps the picker dialog's title and dismiss-button text as single reusable composable lambdas,
 * the button one taking a RowScope receiver.
 */
package com.soltevik.echotime.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val qrPickerDialogTitle: @Composable () -> Unit = { Text(text = "\u9009\u62e9\u8981\u6253\u5f00\u7684\u4e8c\u7ef4\u7801") }

internal val qrPickerDismissButtonContent: @Composable RowScope.() -> Unit = { Text(text = "\u53d6\u6d88") }
