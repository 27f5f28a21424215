/*
 * Actions a result dialog can offer, chosen per capability by AiPhotoRules.resultActions.
 */
package com.soltevik.echotime.domain.rules

enum class AiPhotoResultAction {
    AppendNote,
    ReplaceNote,
    Copy,
    Regenerate,
    Close,
}
