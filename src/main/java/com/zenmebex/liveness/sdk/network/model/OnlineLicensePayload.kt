package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

/**
 * Claims of the activation token; iat and eat are in seconds, lmd and lma are JSON text.
 */
@Keep
internal data class OnlineLicensePayload(
    val suspended: Boolean,
    val iat: Long,
    val eat: Long,
    val lmd: String,
    val lma: String,
    val aid: String,
)
