/*
 * Gson model of one analysis result: its id, state, resolution, error details, metadata and
 * per-media results, each with spoofing and biometry confidences. Every field is nullable, so
 * absent keys decode to null.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AnalysesResponse(
    @SerializedName("analyse_id")
    val analyseId: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("resolution")
    val resolution: String?,
    @SerializedName("error_message")
    val errorMessage: String?,
    @SerializedName("error_code")
    val errorCode: Int?,
    @SerializedName("meta_data")
    val metaData: Map<String, Any?>?,
    @SerializedName("results_media")
    val resultsMedia: List<ResultsMedia>?,
    @SerializedName("results_data")
    val resultsData: ResultsData?,
) {
    /**
     * True only for the exact string PROCESSING; a null or any other state gives false.
     */
    val isProcessing: Boolean get() = state == "PROCESSING"

    /**
     * Each media entry names its image or video source id; either may be null.
     */
    @Keep
    data class ResultsMedia(
        @SerializedName("source_image_id")
        val sourceImageId: String?,
        @SerializedName("source_video_id")
        val sourceVideoId: String?,
        @SerializedName("results_data")
        val resultsData: ResultsData?,
    )

    @Keep
    data class ResultsData(
        @SerializedName("confidence_spoofing")
        val confidenceSpoofing: Double?,
        @SerializedName("confidence_biometry")
        val confidenceBiometry: Double?,
    )
}
