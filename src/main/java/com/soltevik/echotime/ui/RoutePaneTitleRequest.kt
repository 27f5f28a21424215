/*
 * Pairs a title string with two untyped keys, ownerKey and eventKey.
 */
package com.soltevik.echotime.ui

internal data class RoutePaneTitleRequest(
    val ownerKey: Any,
    val eventKey: Any,
    val title: String,
)
