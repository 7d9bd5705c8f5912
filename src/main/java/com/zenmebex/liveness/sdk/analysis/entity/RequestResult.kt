package com.zenmebex.liveness.sdk.analysis.entity

/**
 * folderId is null when nothing was uploaded.
 */
data class RequestResult(
    val folderId: String?,
    val resolution: Resolution,
    val analysisResults: List<AnalysisResult>,
)
