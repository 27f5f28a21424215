/*
 * Enumerates three local failure kinds, Open, Decode and Compress, for AI image handling.
 */
package com.soltevik.echotime.domain.rules

enum class AiImageLocalFailure {
    Open,
    Decode,
    Compress
}
