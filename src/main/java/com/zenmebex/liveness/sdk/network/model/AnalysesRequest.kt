/*
 * Gson request body listing analyses to run, each with its type, metadata, source media ids and
 * optional params.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AnalysesRequest(
    @SerializedName("analyses")
    val analyses: List<AnalyseRequest>,
) {
    /**
     * params is nullable; the metadata map and media id list must be given.
     */
    @Keep
    data class AnalyseRequest(
        @SerializedName("type")
        val type: String,
        @SerializedName("meta_data")
        val metaData: Map<String, Any>,
        @SerializedName("source_media")
        val sourceMediaIds: List<String>,
        @SerializedName("params")
        val params: Map<String, Any>?,
    )
}
