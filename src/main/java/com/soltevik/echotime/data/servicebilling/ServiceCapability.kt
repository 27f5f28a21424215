/*
 * Immutable value record for one service capability: its code and name, family, charge mode,
 * supported modes, and whether it is available, with an optional reason when it is not.
 */
package com.soltevik.echotime.data.servicebilling

data class ServiceCapability(
    val code: String,
    val displayName: String,
    val capabilityFamily: String,
    val chargeMode: String,
    val modes: List<String>,
    val available: Boolean,
    val runtimeMode: String,
    val unavailableReason: String?,
)
