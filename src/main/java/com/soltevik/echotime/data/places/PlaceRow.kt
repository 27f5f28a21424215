/*
 * One display row: id, title, entry count, and an opensCity flag defaulting to false.
 */
package com.soltevik.echotime.data.places

data class PlaceRow(val id: String, val title: String, val count: Int, val opensCity: Boolean = false)
