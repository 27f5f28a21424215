/*
 * Builds the photo key that identifies a photo within a volume.
 */
@file:JvmName("PhotoItemKt")

package com.soltevik.echotime.domain.model

/**
 * Joins volume name and id with a colon: "v" and 42 give "v:42".
 */
fun photoKey(volumeName: String, mediaStoreId: Long): String = "$volumeName:$mediaStoreId"
