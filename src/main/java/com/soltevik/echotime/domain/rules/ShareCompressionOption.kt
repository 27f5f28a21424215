/*
 * Describes one share compression choice by stored name, display texts and zip level.
 */
package com.soltevik.echotime.domain.rules

data class ShareCompressionOption(
    val storedName: String,
    val label: String,
    val description: String,
    val zipLevel: Int,
)
