/*
 * Names the stages a running AI task can report.
 */
package com.soltevik.echotime.domain.rules

enum class AiRunningStage {
    PreparingService,
    CreatingReservation,
    PreparingUpload,
    Uploading,
    Processing
}
