package com.soltevik.echotime.ui

/**
 * Both callbacks receive ownerKey, so every set or clear names its owner.
 */
internal data class RoutePaneTitleOwner(
    val ownerKey: Any,
    val setTitle: (ownerKey: Any, title: String) -> Unit,
    val clearTitle: (ownerKey: Any) -> Unit,
)
