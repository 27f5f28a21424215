/*
 * Outcome of an AI task: pending, succeeded or failed.
 */
package com.soltevik.echotime.domain.rules

enum class AiTaskTerminalState {
    Pending,
    Succeeded,
    Failed
}
