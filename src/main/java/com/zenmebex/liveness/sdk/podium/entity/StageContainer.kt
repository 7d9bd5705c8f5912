/*
 * Groups three stages, start, reset and gesture, which are parsed together.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

@Keep
data class StageContainer(
    val start: Stage,
    val reset: Stage,
    val gesture: Stage
)
