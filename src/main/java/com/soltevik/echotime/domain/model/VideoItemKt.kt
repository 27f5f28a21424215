/*
 * Builds a key by joining volume name and MediaStore ID with a colon: ("external", 42) gives
 * "external:42".
 */
@file:JvmName("VideoItemKt")

package com.soltevik.echotime.domain.model

fun videoKey(volumeName: String, mediaStoreId: Long): String = "$volumeName:$mediaStoreId"
