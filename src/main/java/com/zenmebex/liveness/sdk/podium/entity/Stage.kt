/*
 * Describes one stage, parsed from JSON: its union operation, read from the key union_operation,
 * the actions to run, and its list of rules.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@Keep
data class Stage(
    @JsonAdapter(UnionOperatorAdapter::class)
    @SerializedName("union_operation")
    val operation: UnionOperator,
    val actions: StageActions,
    val rules: List<Rule>
)
