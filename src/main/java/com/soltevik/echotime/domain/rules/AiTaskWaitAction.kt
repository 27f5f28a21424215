/*
 * The next step for a task status, as chosen by AiPhotoRules.taskWaitAction.
 */
package com.soltevik.echotime.domain.rules

enum class AiTaskWaitAction {
    Execute,
    Poll,
    Complete,
}
