/*
 * Fixed set of three outcomes that a recovery write can report.
 */
package com.soltevik.echotime.data.servicebilling

enum class ServiceRecoveryWriteResult {
    Persisted,
    RejectedCleared,
    Failed,
}
