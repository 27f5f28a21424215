/*
 * Sets a title's accessibility semantics: a spoken description made of the title plus a fixed
 * hint, and the button role.
 */
package com.soltevik.echotime.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

internal class TitleSemantics(private val title: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "$title，双击查看详情"
        semantics.role = Role.Button
    }
}
