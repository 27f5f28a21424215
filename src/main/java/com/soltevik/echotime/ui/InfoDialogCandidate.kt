/*
 * Holds a dialog message and an optional no-argument callback, which defaults to null.
 */
package com.soltevik.echotime.ui

data class InfoDialogCandidate(
    val message: String,
    val afterConfirm: (() -> Unit)? = null,
)
