/*
 * Enumerates three display modes, each pairing a persisted string with a shown label, and turns
 * stored strings back into a mode.
 */
package com.soltevik.echotime.domain.rules

enum class DisplayMode(
    val storedValue: String,
    val label: String,
) {
    FollowSystem(
        storedValue = "followSystem",
        label = "跟随系统",
    ),
    Light(
        storedValue = "light",
        label = "浅色模式",
    ),
    Dark(
        storedValue = "dark",
        label = "深色模式",
    );

    companion object {
        val options: List<DisplayMode> = listOf(FollowSystem, Light, Dark)

        /**
         * Matches after trimming, so " dark " gives Dark; null, blank or unknown values fall back
         * to FollowSystem.
         */
        fun fromStored(value: String?): DisplayMode = options.firstOrNull {
            it.storedValue == value?.trim()
        } ?: FollowSystem
    }
}
