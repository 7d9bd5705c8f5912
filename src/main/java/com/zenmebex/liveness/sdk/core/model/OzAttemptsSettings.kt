package com.zenmebex.liveness.sdk.core.model

/**
 * A null count means no limit.
 */
data class OzAttemptsSettings(
    val singleCount: Int?,
    val commonCount: Int?,
)
