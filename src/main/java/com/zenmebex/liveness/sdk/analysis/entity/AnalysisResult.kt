/*
 * Holds the outcome of one analysis. It can be built directly from server data, from per-media
 * on-device results, or from an error that stopped the analysis. params reads through to the
 * analysis it came from.
 */
package com.zenmebex.liveness.sdk.analysis.entity

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

class AnalysisResult(
    val resolution: Resolution,
    val type: Analysis.Type,
    val mode: Analysis.Mode,
    val resultMedia: List<ResultMedia>,
    val confidenceScore: Float?,
    val analysisId: String? = null,
    val sdkError: AnalysisError? = null,
    val rawResults: String? = null,
    val analysis: Analysis? = null,
) {
    /**
     * This is null when no analysis is attached, as the primary constructor allows.
     */
    val params: Map<String, Any>? get() = analysis?.params

    /**
     * An on-device result; mediaResults holds each media's pass and score.
     */
    constructor(
        isSuccess: Boolean,
        analysis: Analysis,
        confidenceScore: Float,
        mediaResults: Map<OzAbstractMedia, Pair<Boolean, Float>>?,
    ) : this(
        resolutionOf(isSuccess), analysis.type, analysis.mode,
        mediaResults.orEmpty().map { (media, result) ->
            ResultMedia(resolutionOf(result.first), analysis.type, true, SourceMedia(media), result.second)
        },
        confidenceScore, analysis = analysis,
    )

    /**
     * An analysis that could not run.
     */
    constructor(error: Throwable, analysis: Analysis) : this(
        Resolution.FAILED, analysis.type, analysis.mode, emptyList(), null,
        sdkError = AnalysisError(error.message, null), analysis = analysis,
    )

    /**
     * The error constructor sets code to null, and message is null when the Throwable has none.
     */
    data class AnalysisError(val message: String?, val code: Int?)

    private companion object {
        // Maps an on-device pass flag to a resolution, for the whole result and for each media.
        fun resolutionOf(isSuccess: Boolean) = if (isSuccess) Resolution.SUCCESS else Resolution.FAILED
    }
}
