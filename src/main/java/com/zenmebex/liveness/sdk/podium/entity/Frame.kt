/*
 * Plain data holder for three float values, kept from shrinking by @Keep.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

@Keep
data class Frame(
    val start: Float,
    val reset: Float,
    val gesture: Float
)
