/*
 * Local video preparation failures, each given a user message by
 * AiVideoPreparationRules.localFailureMessage.
 */
package com.soltevik.echotime.domain.rules

enum class AiVideoLocalFailure {
    Open,
    Copy,
    UnsupportedMimeType,
    TooLarge,
    TooLong,
    MissingDuration,
}
