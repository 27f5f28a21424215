/*
 * Pairs a scan callback with a running flag for a photo QR control.
 */
package com.soltevik.echotime.ui

data class PhotoQrAction(
    val scan: () -> Unit,
    val running: Boolean,
)
