/*
 * Click action that stores the given history item's version code as the selected one in an int
 * state.
 */
package com.soltevik.echotime.ui

import androidx.compose.runtime.MutableIntState

import com.soltevik.echotime.domain.model.AppUpdateHistoryItem

private class VersionSelectAction(
    private val item: AppUpdateHistoryItem,
    private val selectedVersionCode: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedVersionCode.intValue = item.versionCode
    }
}
