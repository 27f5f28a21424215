/*
 * Lists the two collection selection modes, Add and Move.
 */
package com.soltevik.echotime.ui

enum class VideoCollectionSelectionMode { Add, Move }
