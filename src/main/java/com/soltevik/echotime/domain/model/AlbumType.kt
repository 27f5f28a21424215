/*
 * Tells apart the two kinds of album: Custom and SystemFolder.
 */
package com.soltevik.echotime.domain.model

enum class AlbumType {
    Custom,
    SystemFolder
}
