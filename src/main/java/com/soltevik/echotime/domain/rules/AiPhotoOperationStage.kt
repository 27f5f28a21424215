/*
 * Steps of an AI photo request, each given its own failure message by stageFailureMessage.
 */
package com.soltevik.echotime.domain.rules

enum class AiPhotoOperationStage {
    Settings,
    Consent,
    PrepareTask,
    Upload,
    CompleteMedia,
    Execute,
    Poll,
}
