/*
 * One toolbar button: visible label, accessibility description, tone defaulting to Primary, and
 * click callback.
 */
package com.soltevik.echotime.ui

import com.soltevik.echotime.ui.components.AccessibleButtonTone

internal data class DetailToolbarAction(
    val label: String,
    val contentDescription: String,
    val tone: AccessibleButtonTone = AccessibleButtonTone.Primary,
    val onClick: () -> Unit
)
