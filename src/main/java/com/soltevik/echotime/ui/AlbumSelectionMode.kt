/*
 * Two album selection modes, Add and Move, holding no data.
 */
package com.soltevik.echotime.ui

enum class AlbumSelectionMode { Add, Move }
