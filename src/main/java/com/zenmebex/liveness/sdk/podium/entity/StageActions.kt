/*
 * Holds the callback lists for positive and negative outcomes, each parsed from JSON by
 * PodiumCallbacksAdapter.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter

@Keep
data class StageActions(
    @JsonAdapter(PodiumCallbacksAdapter::class)
    val positive: List<PodiumCallback>,
    @JsonAdapter(PodiumCallbacksAdapter::class)
    val negative: List<PodiumCallback>
)
