/*
 * Immutable value pairing a message with a flag for allowing updates.
 */
package com.soltevik.echotime.ui

data class BetaAccessBlock(val message: String, val allowUpdate: Boolean)
