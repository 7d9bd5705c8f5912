/*
 * Runs an analysis request as a suspend function and returns one combined result. Analyses are
 * split by mode, and the on-device and hybrid ones run locally first. Then the request's own
 * media, the server-based media and the hybrid media chosen by the runner are uploaded, and the
 * server analyses are queued and awaited. Status updates reach the listener on the main
 * dispatcher, and all results are merged into one final resolution.
 */
package com.zenmebex.liveness.sdk.analysis

import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.analysis.entity.Resolution
import com.zenmebex.liveness.sdk.exceptions.TokenException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RunnerRun(
    private val request: AnalysisRequest,
    private val runner: AnalysisRequest.Runner,
    private val listener: AnalysisRequest.AnalysisListener,
) : suspend () -> RequestResult {
    override suspend fun invoke(): RequestResult {
        // Each update launches a new coroutine on the main dispatcher, so the listener runs on the
        // main thread and the analysis does not wait for it.
        val statusUpdater: (AnalysisRequest.AnalysisStatus) -> Unit = { status ->
            CoroutineScope(Dispatchers.Main).launch {
                listener.onStatusChange(status)
            }
        }
        val analyses: List<Analysis> = request.analyses
        val serverBasedAnalysis: List<Analysis> = analyses.filter { it.mode == Analysis.Mode.SERVER_BASED }
        val hybridAnalysis: List<Analysis> = analyses.filter { it.mode == Analysis.Mode.HYBRID }
        val onDeviceAnalysis: List<Analysis> = analyses.filter { it.mode == Analysis.Mode.ON_DEVICE }

        val allMedia = analyses.flatMap { it.mediaList }
        // Validation covers every media of every analysis. One failure makes check throw
        // IllegalStateException before anything is logged or run.
        val mediaValidationFailed = allMedia.any { !it.validate() }
        check(!mediaValidationFailed) { "Media files validation failed" }

        runner.ozLogger.logJournal(
            JournalEntry.Event.ANALYSIS_REQUEST_RUN,
            JournalEntry.Context(analysisRequest = runner.getAnalysisRequestForLog(request))
        )

        val onDeviceAnalysisResults = runner.runOnDeviceAnalyses(statusUpdater, onDeviceAnalysis)
        // Hybrid analyses run on the device first, and their results decide what gets uploaded and
        // what is sent on to the server.
        val hybridAnalysisOnDeviceResults = runner.runOnDeviceAnalyses(statusUpdater, hybridAnalysis)

        val mediaToUpload =
            request.mediaSet + serverBasedAnalysis.flatMap { it.mediaList } + runner.getHybridMediaToUpload(hybridAnalysisOnDeviceResults)

        // When nothing needs uploading, folderId stays null.
        val (folderId, analysisResults) = if (mediaToUpload.isEmpty()) {
            // no media to upload: return the on-device results only
            Pair(
                null,
                onDeviceAnalysisResults + hybridAnalysisOnDeviceResults
            )
        } else {
            // start uploading
            if (!runner.service.isLoggedIn) {
                throw TokenException()
            }

            val (folderId, mediaMetaList) = runner.uploadMedia(
                mediaToUpload,
                request.folderMeta,
                request.folderId,
                statusUpdater
            )

            val hybridFromServerResults = mutableListOf<AnalysisResult>()
            // For a hybrid result with media resolutions [SUCCESS, FAILED], the failed media
            // becomes a new Analysis with the same type, mode and params, and the successful media
            // is kept through keepMedia. If every media succeeded, the on-device result is used as
            // it stands.
            val hybridToServerAnalyzes = hybridAnalysisOnDeviceResults.mapNotNull { result ->
                val (mediaToRerun, noNeedToRerun) = result.resultMedia.partition { it.resolution != Resolution.SUCCESS }
                val analysis = mediaToRerun
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        Analysis(
                            type = result.type,
                            mode = result.mode,
                            params = result.params ?: mapOf(),
                            mediaList = it.mapNotNull { resultMedia -> resultMedia.sourceMedia.ozMedia },
                        ).apply {
                            keepMedia = noNeedToRerun
                        }
                    }
                if (analysis == null) {
                    hybridFromServerResults.add(result)
                }
                return@mapNotNull analysis
            }

            // When there is nothing to analyze on the server, the media are only uploaded.
            val shouldRunServerAnalyses =
                serverBasedAnalysis.isNotEmpty() || hybridToServerAnalyzes.isNotEmpty()
            if (!shouldRunServerAnalyses) {
                Pair(
                    folderId,
                    onDeviceAnalysisResults + hybridFromServerResults
                )
            } else {
                statusUpdater(AnalysisRequest.AnalysisStatus.RunningAnalysis)
                val analysesToRun = serverBasedAnalysis + hybridToServerAnalyzes
                // The folder id and media metadata from the upload tie the server analyses and
                // their results to the uploaded files.
                val analysisIdList = runner.addServerAnalyses(
                    analysesToRun,
                    folderId,
                    mediaMetaList
                )

                val serverBasedAnalysisResults = runner.waitForServerResults(
                    folderId,
                    analysisIdList,
                    mediaMetaList
                )

                Pair(
                    folderId,
                    serverBasedAnalysisResults + hybridFromServerResults + onDeviceAnalysisResults
                )
            }
        }

        // The request's media files are only cleared when no exception was thrown above.
        runner.clearMediaFiles(request.mediaSet)

        // The overall resolution is the highest value in Resolution's ordering, or FAILED when
        // there are no results.
        val finalResolution = analysisResults
            .map { it.resolution }
            .maxOrNull() ?: Resolution.FAILED

        return RequestResult(
            folderId,
            finalResolution,
            analysisResults
        )
    }
}
