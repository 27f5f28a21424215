/*
 * Phases of the AI operation dialog, each mapped to a title, action and message in AiPhotoRules.
 */
package com.soltevik.echotime.domain.rules

enum class AiOperationDialogPhase {
    Running,
    Submitted,
    Succeeded,
    Failed,
}
