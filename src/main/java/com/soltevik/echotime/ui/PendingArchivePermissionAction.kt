/*
 * Holds an optional share request and a flag for opening the manager, false by default.
 */
package com.soltevik.echotime.ui

internal data class PendingArchivePermissionAction(
    val shareRequest: ShareRequest? = null,
    val openManager: Boolean = false
)
