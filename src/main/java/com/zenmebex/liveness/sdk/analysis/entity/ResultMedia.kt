/*
 * One media's outcome in an analysis; on-device results set isOnDevice true.
 */
package com.zenmebex.liveness.sdk.analysis.entity

data class ResultMedia(
    val resolution: Resolution,
    val type: Analysis.Type,
    val isOnDevice: Boolean,
    val sourceMedia: SourceMedia,
    val confidenceScore: Float?,
)
