/*
 * Defines the two app update channels, each paired with a lowercase string value.
 */
package com.soltevik.echotime.domain.model

enum class AppUpdateChannel(val wireValue: String) {
    Official("official"),
    Internal("internal")
}
