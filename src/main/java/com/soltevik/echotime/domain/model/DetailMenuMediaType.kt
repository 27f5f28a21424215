/*
 * Enum with two values, Photo and Video, naming a media kind.
 */
package com.soltevik.echotime.domain.model

enum class DetailMenuMediaType {
    Photo,
    Video,
}
