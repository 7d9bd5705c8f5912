package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep
import com.google.gson.JsonArray

/**
 * The podium rules of one action. constants holds {name, value} objects.
 */
@Keep
internal data class ActionRules(
    val stages: StageContainer,
    val captureValues: List<CaptureValue>,
    val constants: JsonArray,
)
