/*
 * Bundles an id, uri, revision string and video flag as one value.
 */
package com.soltevik.echotime.data.places

internal data class Input(val id: String, val uri: String, val revision: String, val video: Boolean)
