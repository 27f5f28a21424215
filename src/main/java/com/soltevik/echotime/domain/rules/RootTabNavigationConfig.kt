/*
 * Bundles the root tab navigation flags with a transition length in milliseconds.
 */
package com.soltevik.echotime.domain.rules

data class RootTabNavigationConfig(
    val launchSingleTop: Boolean,
    val saveState: Boolean,
    val restoreState: Boolean,
    val transitionMillis: Int,
)
