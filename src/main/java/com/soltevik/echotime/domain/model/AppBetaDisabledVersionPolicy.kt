/*
 * Ties one version code to an update flag and a message.
 */
package com.soltevik.echotime.domain.model

data class AppBetaDisabledVersionPolicy(
    val versionCode: Int,
    val allowUpdate: Boolean,
    val message: String
)
