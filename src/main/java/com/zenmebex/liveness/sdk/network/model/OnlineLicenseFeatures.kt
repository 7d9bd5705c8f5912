/*
 * One string key paired with one string value.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

@Keep
internal data class OnlineLicenseFeatures(
    val key: String,
    val value: String,
)
