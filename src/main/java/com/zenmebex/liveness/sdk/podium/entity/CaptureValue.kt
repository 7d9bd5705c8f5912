/*
 * Holds one capture setting read from JSON, with its transformation list parsed by
 * TransformationsAdapter instead of Gson's default handling.
 */
package com.zenmebex.liveness.sdk.podium.entity

import androidx.annotation.Keep

import com.google.gson.annotations.JsonAdapter

@Keep
data class CaptureValue(
        val output: String,
        val length: Int = 10,
        val insert_policy: String,
        @JsonAdapter(TransformationsAdapter::class)
        val transformation: List<Transformation>
)
