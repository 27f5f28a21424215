/*
 * One media bucket's id and name, with the number of photos it holds.
 */
package com.soltevik.echotime.domain.model

data class SystemFolder(
    val bucketId: String,
    val bucketName: String,
    val photoCount: Int,
)
