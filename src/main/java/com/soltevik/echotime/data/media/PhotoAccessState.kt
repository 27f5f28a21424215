/*
 * Lists the three photo access levels: full, partial and denied.
 */
package com.soltevik.echotime.data.media

enum class PhotoAccessState {
    Full,
    Partial,
    Denied
}
