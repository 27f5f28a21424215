package com.soltevik.echotime.data.update

import com.soltevik.echotime.domain.model.AppBetaPolicy

/**
 * remote is true for a policy fetched just now, false for one read from the local cache.
 */
internal data class BetaPolicyLoad(
    val policy: AppBetaPolicy,
    val remote: Boolean
)
