/*
 * Three states for a photo: available, missing or unreadable.
 */
package com.soltevik.echotime.domain.model

enum class PhotoAvailability {
    Available,
    Missing,
    Unreadable
}
