/*
 * Collects analyses and media through a Builder, then runs the resulting request through a Runner
 * on the SDK's coroutine scope and reports back through an AnalysisListener. The Runner's internal
 * helpers handle the server side. They create or reuse a folder, upload only media the folder
 * lacks, and register one server analysis per Analysis. They then poll the folder until nothing is
 * processing, within a fixed timeout. They also run on-device liveness and biometry checks, choose
 * which media a hybrid analysis uploads afterwards, and delete local media files. On success or
 * failure, the logger's scenario session id is cleared before the listener is called.
 */
package com.zenmebex.liveness.sdk.analysis

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.analysis.entity.Resolution
import com.zenmebex.liveness.sdk.analysis.entity.ResultMedia
import com.zenmebex.liveness.sdk.analysis.entity.SourceMedia
import com.zenmebex.liveness.sdk.analysis.ondevice.OnDeviceAnalyzer
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.statusListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.NoAnalysisException
import com.zenmebex.liveness.sdk.exceptions.NoMediaInAnalysisException
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.network.ZenmeBexService
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.utils.gson
import com.zenmebex.liveness.sdk.utils.wrapSuspension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import java.io.File
import java.io.FileInputStream

/**
 * Only Builder can create instances. It passes its own list, set and map objects rather than
 * copies, so calling the same Builder again after build() also changes the request it built.
 */
class AnalysisRequest private constructor(
    var analyses: List<Analysis>,
    var mediaSet: Set<OzAbstractMedia>,
    internal val folderMeta: HashMap<String, String>,
    val folderId: String?
) {
    companion object {
        /**
         * Milliseconds, two minutes in total. This bounds the whole polling loop in
         * waitForServerResults, including its first wait. With 2 s between polls, that allows
         * fewer than 60 polls.
         */
        const val SERVER_BASED_ANALYSIS_TIMEOUT = 120_000L
    }

    /**
     * Enqueues and runs a previously built analysis for execution for a given [listener]
     */
    fun run(listener: AnalysisListener): Cancelable = Runner(
        OzLivenessSDK.service, OzLogger, OnDeviceAnalyzer, OzLivenessSDK.config, OzLivenessSDK.coroutineScope
    ).run(this, listener)


    /**
     * Enqueues and runs a previously built analysis for execution with provided lambdas
     * @param onStatusUpdateListener called each time status is updated
     * @param resultListener called on a successful finish
     * @param errorListener called if an error occurs during analyses request execution
     */
    fun run(
        resultListener: ((RequestResult) -> Unit),
        errorListener: ((Exception) -> Unit),
        onStatusUpdateListener: ((AnalysisStatus) -> Unit)? = null
    ): Cancelable {
        // Adapts the three lambdas to AnalysisListener. onError hands the OzException to
        // errorListener as a plain Exception.
        return run(object : AnalysisListener {
            override fun onSuccess(result: RequestResult) = resultListener(result)
            override fun onError(error: OzException) = errorListener(error)
            override fun onStatusChange(status: AnalysisStatus) {
                // The status lambda is optional, so status changes are dropped when it is null.
                onStatusUpdateListener?.invoke(status)
            }
        })
    }

    /**
     * Listener to use while running analyses. When the request is successful, returns the [RequestResult].
     * When the request fails, returns an [OzException].
     */
    interface AnalysisListener {
        fun onSuccess(result: RequestResult)
        fun onError(error: OzException)
        /**
         * The empty default lets callers implement only onSuccess and onError.
         */
        fun onStatusChange(status: AnalysisStatus) {}
    }

    /**
     * Accumulates the contents of a request. Every setter returns the same Builder for chaining,
     * and nothing is checked until addAnalysis or build.
     */
    class Builder {
        private val analyses: MutableList<Analysis> = mutableListOf()
        /**
         * A set, so media added twice (by equals) is kept once.
         */
        private val mediaList: MutableSet<OzAbstractMedia> = mutableSetOf()
        /**
         * A later value for the same key replaces the earlier one, in both addFolderMeta
         * overloads.
         */
        private val folderMeta: HashMap<String, String> = hashMapOf()
        private var folderId: String? = null

        /**
         * @param folderId id of the folder where files should be uploaded.
         */
        fun setFolderId(folderId: String?): Builder {
            this.folderId = folderId
            return this
        }

        /**
         * @param analyses collection of [Analysis] instances to be run
         */
        fun addAnalyses(analyses: List<Analysis>): Builder {
            // Each item goes through addAnalysis. If one in the middle has no media, the items
            // before it stay added and the rest are skipped by the exception.
            analyses.forEach { this.addAnalysis(it) }
            return this
        }

        /**
         * @param analyses array of [Analysis] instances to be run
         */
        fun addAnalyses(vararg analyses: Analysis): Builder {
            analyses.forEach { this.addAnalysis(it) }
            return this
        }

        /**
         * @param analysis single instance of [Analysis] to be run
         */
        fun addAnalysis(analysis: Analysis): Builder {
            // An analysis with an empty media list is rejected here rather than at build time, and
            // the builder is left unchanged.
            if (analysis.mediaList.isEmpty()) {
                throw NoMediaInAnalysisException(analysis)
            } else {
                this.analyses.add(analysis)
            }
            return this
        }

        /**
         * @param list collection of [OzAbstractMedia] files to be analyzed or uploaded
         */
        fun uploadMedia(list: List<OzAbstractMedia>): Builder {
            this.mediaList.addAll(list)
            return this
        }

        /**
         * @param medias collection of [OzAbstractMedia] files to be analyzed or uploaded
         */
        fun uploadMedia(vararg medias: OzAbstractMedia): Builder {
            this.mediaList.addAll(medias)
            return this
        }

        /**
         * @param media single [OzAbstractMedia] file to be analyzed or uploaded
         */
        fun uploadMedia(media: OzAbstractMedia): Builder {
            this.mediaList.add(media)
            return this
        }

        /**
         * Adds key-value metadata that is passed when a new folder is created.
         * @param metaData collection of metadata for the folder
         */
        fun addFolderMeta(metaData: Map<String, String>): Builder {
            this.folderMeta.putAll(metaData)
            return this
        }

        /**
         * Adds key-value metadata that is passed when a new folder is created.
         * @param metaData vararg of metadata for the folder
         */
        fun addFolderMeta(vararg metaData: Pair<String, String>): Builder {
            metaData.forEach { (key, value) ->
                this.folderMeta[key] = value
            }
            return this
        }

        /**
         * Validates provided parameters and builds an [AnalysisRequest] that can be used for running analyses
         */
        fun build(): AnalysisRequest {
            // Fails only when both collections are empty. A request with media but no analyses
            // (upload only) passes, and so does one with analyses but no separately uploaded
            // media.
            if (mediaList.isEmpty() && analyses.isEmpty()) {
                throw NoAnalysisException()
            }
            return AnalysisRequest(analyses, mediaList, folderMeta, folderId)
        }
    }

    sealed class AnalysisStatus {
        data class UploadingMedia(
            val media: OzAbstractMedia,
            val index: Int,
            val from: Int,
            val uploadCount: Int,
            val percentage: Int? = null
        ) : AnalysisStatus()

        object RunningAnalysis : AnalysisStatus()
    }

    /**
     * Dependencies are passed in. AnalysisRequest.run supplies the SDK-wide service, logger,
     * analyzer, config and scope.
     */
    class Runner internal constructor(
        internal val service: ZenmeBexService, internal val ozLogger: OzLogger,
        private val onDeviceAnalyzer: OnDeviceAnalyzer,
        private val config: OzConfig,
        private val coroutineScope: CoroutineScope
    ) {
        fun run(analysisRequest: AnalysisRequest, listener: AnalysisListener): Cancelable {
            // RunnerRun does the work. wrapSuspension runs it on coroutineScope and routes its
            // outcome to the success or error callback below.
            val block = RunnerRun(analysisRequest, this, listener)
            return coroutineScope.wrapSuspension(
                block,
                statusListener({ result: RequestResult ->
                    ozLogger.logJournal(
                        JournalEntry.Event.ANALYSIS_REQUEST_RESULT,
                        JournalEntry.Context(requestResult = result)
                    )
                    // Cleared on both paths, so the next request starts without this request's
                    // scenario session id.
                    ozLogger.scenarioSessionId = null
                    listener.onSuccess(result)
                }, { error ->
                    ozLogger.logError("Analysis request failure - ${error.message}, trace - ${error.stackTraceToString()}")
                    ozLogger.scenarioSessionId = null
                    listener.onError(error)
                })
            )
        }

        internal suspend fun uploadMedia(
            mediaList: Set<OzAbstractMedia>,
            folderMeta: Map<String, String>,
            folderId: String?,
            onStatusUpdateListener: (AnalysisStatus) -> Unit
        ): Pair<String, List<SourceMedia>> {
            // A new folder is created only when no folderId is given, and folderMeta is used only
            // in that case. The folder's current media is fetched so that files already there are
            // not uploaded again.
            val usingFolderId = folderId ?: service.addFolder(folderMeta).folderId
            val existingMedia = service.getFolder(usingFolderId).media
            // Entries are deduplicated by file name, keeping the first, and names already present
            // as originalName in the folder are filtered out. For example, if a.mp4 is already in
            // the folder, only its best shot and frames are uploaded.
            val mediaWithExtras =
                mediaList.flatMap { media ->
                    val bestShot = (media as? OzAbstractMedia.OzVideo)?.bestShotPath?.takeIf { config.sendBestShot }
                    val bestShotPhoto = bestShot?.let { OzAbstractMedia.OzDocumentPhoto(OzMediaTag.PhotoSelfie, it) }
                    // The frames archive is added only when config.sendOnDeviceFrames is on and
                    // the archive exists with non-zero length. It keeps the video's tag and is
                    // marked supp_ondeviceframe.
                    val onDeviceFrames = (media as? OzAbstractMedia.OzVideo)?.takeIf { config.sendOnDeviceFrames }?.let {
                        getOnDeviceFramesArchive(it)?.takeIf { zip -> zip.exists() && zip.length() > 0 }
                            ?.let { zip -> OzAbstractMedia.OzShotSet(it.tag, zip.absolutePath, listOf("supp_ondeviceframe")) }
                    }
                    // Per media, the order is the media, then its best shot, then its frames
                    // archive. Missing extras are dropped.
                    listOfNotNull(media, bestShotPhoto, onDeviceFrames)
                }
                    .distinctBy { it.mediaFile.name }
                    .filter { it.mediaFile.name !in existingMedia.map { media -> media.originalName } }
            // Uploads run one after another, since each suspending call finishes before the next.
            // index is the position in the filtered list. Uploads that return null are left out,
            // and existing folder media comes first in the result.
            val allMedia =
                existingMedia + mediaWithExtras.mapIndexed { index, media ->
                    service.uploadMediaInternal(
                        usingFolderId, media,
                        UploadingMediaStatusCallback(onStatusUpdateListener, media, index, mediaWithExtras)
                    )
                }.filterNotNull()
            // Each server media is linked back to the caller's media by file name. Best shots,
            // frame archives and unmatched folder media get no ozMedia.
            return usingFolderId to allMedia.map {
                SourceMedia(
                    mediaList.find { media -> media.mediaFile.name == it.originalName },
                    it.mediaId,
                    it.mediaType,
                    it.tags,
                    it.originalName
                )
            }
        }

        internal suspend fun addServerAnalyses(
            analyses: List<Analysis>,
            folderId: String,
            sourceMedia: List<SourceMedia>
        ): Map<String?, Analysis> {
            // The list position is sent as "index" metadata. Media ids come only from source media
            // whose ozMedia belongs to this analysis, so extras without ozMedia are never
            // attached.
            val analyseRequests = analyses.mapIndexed { index, analysis ->
                AnalysesRequest.AnalyseRequest(
                    analysis.type.name,
                    mapOf("index" to index),
                    sourceMedia.filter {
                        analysis.mediaList.contains(it.ozMedia)
                    }.mapNotNull { it.mediaId },
                    analysis.params
                )
            }
            val responses = service.addFolderAnalyzes(folderId, AnalysesRequest(analyseRequests))
            // Match responses by the "index" metadata, falling back to the position in the list
            return analyses.mapIndexed { index, analysis ->
                val response = responses.find { it.metaData?.get("index") == index } ?: responses.getOrNull(index)
                // If no response matches, the analysis is stored under a null id.
                response?.analyseId to analysis
            }.toMap()
        }

        internal suspend fun waitForServerResults(
            folderId: String,
            analyses: Map<String?, Analysis>,
            sourceMedia: List<SourceMedia>
        ): List<AnalysisResult> {
            // Exceeding the timeout cancels the block with a timeout exception instead of
            // returning partial results. The loop waits 2 s, then polls every 2 s until no
            // analysis in the folder is processing.
            return withTimeout(SERVER_BASED_ANALYSIS_TIMEOUT) {
                delay(2000)
                var responses = service.getAnalyzesForFolder(folderId)
                while (responses.any { it.isProcessing }) {
                    delay(2000)
                    responses = service.getAnalyzesForFolder(folderId)
                }
                // Every analysis in the folder is mapped, including ones not started by this
                // request. Those have no Analysis here and fall back to QUALITY, SERVER_BASED and
                // no result media.
                responses.map { response ->
                    val analysis = analyses[response.analyseId]
                    // Resolution names are matched ignoring case, so "success" gives SUCCESS. A
                    // null or unknown value gives FAILED.
                    val resolution = enumValues<Resolution>().find {
                        it.name.equals(response.resolution, ignoreCase = true)
                    } ?: Resolution.FAILED
                    // Builds one ResultMedia per media of the analysis. It finds the uploaded
                    // source by ozMedia and the server result whose source image or video id
                    // matches. keepMedia is appended unchanged.
                    val resultMedia = analysis?.let {
                        it.mediaList.map { media ->
                            val source = sourceMedia.find { it.ozMedia == media }
                            val result = response.resultsMedia?.find {
                                it.sourceImageId == source?.mediaId || it.sourceVideoId == source?.mediaId
                            }
                            ResultMedia(
                                resolution,
                                analysis.type,
                                false,
                                source ?: SourceMedia(media),
                                result?.resultsData?.confidenceSpoofing?.toFloat()
                            )
                        } + it.keepMedia
                    }
                    AnalysisResult(
                        resolution,
                        analysis?.type ?: Analysis.Type.QUALITY,
                        analysis?.mode ?: Analysis.Mode.SERVER_BASED,
                        resultMedia ?: emptyList(),
                        (if (analysis?.type == Analysis.Type.BIOMETRY) response.resultsData?.confidenceBiometry else {
                            response.resultsData?.confidenceSpoofing ?: resultMedia?.mapNotNull {
                                it.confidenceScore
                            }?.maxOrNull()
                        })?.toFloat(),
                        analysisId = response.analyseId,
                        sdkError = AnalysisResult.AnalysisError(response.errorMessage, response.errorCode)
                            .takeIf { resolution == Resolution.FAILED },
                        rawResults = gson.toJson(response)
                    )
                }
            }
        }

        /**
         * Chooses what a hybrid flow uploads after on-device analysis. Entries without an
         * analysis, a strategy or a source media are skipped.
         */
        internal suspend fun getHybridMediaToUpload(hybridOnDeviceAnalysisResults: List<AnalysisResult>) =
            hybridOnDeviceAnalysisResults.flatMap {
                val resultSet = mutableListOf<OzAbstractMedia>()
                it.resultMedia.forEach { resultMedia ->
                    val analysis = it.analysis ?: (return@forEach)
                    val strategy = analysis.strategy ?: (return@forEach)
                    val ozMedia = resultMedia.sourceMedia.ozMedia ?: (return@forEach)
                    // The size-reduction strategy applies only to a video whose own media result
                    // is SUCCESS inside a result that is not FAILED. Anything else is uploaded as
                    // is.
                    val media = if (!ozMedia.isVideo ||
                        resultMedia.resolution != Resolution.SUCCESS ||
                        it.resolution == Resolution.FAILED
                    ) {
                        ozMedia
                    } else when (strategy) {
                        Analysis.SizeReductionStrategy.UPLOAD_ORIGINAL -> ozMedia
                        // Compression errors, and a missing best shot on the next line, fall back
                        // to the original media. UPLOAD_NOTHING gives null, which skips the media.
                        Analysis.SizeReductionStrategy.UPLOAD_COMPRESSED -> runCatching { FileHelper.compressVideo(ozMedia) }.getOrDefault(ozMedia)
                        Analysis.SizeReductionStrategy.UPLOAD_BEST_SHOT -> (ozMedia as? OzAbstractMedia.OzVideo)?.bestShotMedia ?: ozMedia
                        Analysis.SizeReductionStrategy.UPLOAD_NOTHING -> null
                    } ?: return@forEach
                    // The on-device score travels with the media as metadata. It is an empty
                    // string when there is no score.
                    media.setMetaData(mapOf("on-device-liveness-confidence" to (resultMedia.confidenceScore?.toString() ?: "")))
                    resultSet.add(media)
                }
                return@flatMap resultSet
            }

        /**
         * Runs synchronously, one analysis at a time. Each analysis sends RunningAnalysis first. A
         * failure, including an unsupported type, becomes an error result for that analysis
         * instead of stopping the rest.
         */
        internal fun runOnDeviceAnalyses(
            onStatusUpdateListener: (AnalysisStatus) -> Unit,
            onDeviceAnalyses: List<Analysis>
        ): List<AnalysisResult> {
            return onDeviceAnalyses.map {
                onStatusUpdateListener(AnalysisStatus.RunningAnalysis)
                runCatching {
                    val (isSuccess, confidenceScore, mediaResults) = when (it.type) {
                        // The hybrid flag tells the liveness check whether the analysis is HYBRID.
                        Analysis.Type.QUALITY -> onDeviceAnalyzer.runOnDeviceLivenessAnalysis(
                            it.mediaList, it.mode == Analysis.Mode.HYBRID
                        )

                        Analysis.Type.BIOMETRY -> onDeviceAnalyzer.runOnDeviceBiometryAnalysis(it.mediaList)

                        else -> throw OzException("Not supported")
                    }
                    AnalysisResult(isSuccess, it, confidenceScore, mediaResults)
                }.getOrElse { error -> AnalysisResult(error, it) }
            }
        }

        internal fun getAnalysisRequestForLog(analysisRequest: AnalysisRequest): JournalEntry.Context.AnalysisRequest {
            return JournalEntry.Context.AnalysisRequest(
                analysisRequest.analyses.map {
                    JournalEntry.Context.AnalysisRequest.Analysis(
                        it.type.name, it.mode.javaClass.name, it.mediaList.map(OzAbstractMedia::mediaName)
                    )
                }, analysisRequest.mediaSet.map {
                    // A media without a tag is logged with an empty tag name.
                    JournalEntry.Context.AnalysisRequest.Media(it.tag?.name ?: "", it.mediaFile.path, it.mediaName)
                }, analysisRequest.folderMeta, analysisRequest.folderId
            )
        }

        /**
         * Returns null on any failure, so the upload goes ahead without an archive.
         */
        private fun getOnDeviceFramesArchive(video: OzAbstractMedia.OzVideo): File? {
            return runCatching {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                val frames = try {
                    // The stream stays open while setDataSource reads its file descriptor, and use
                    // closes it afterwards.
                    FileInputStream(video.videoPath).use { mediaMetadataRetriever.setDataSource(it.fd) }
                    // The duration is read in milliseconds and converted to microseconds, which
                    // getFrameAtTime expects. A missing duration gives 0, so all three frames are
                    // taken at time 0.
                    val duration = (mediaMetadataRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION
                    )?.toLong() ?: 0L) * 1000
                    // Frames are taken at start, middle and end. For example, 4000 ms gives 0,
                    // 2,000,000 and 4,000,000 µs; for VideoSelfieScan the middle is 1,600,000 µs.
                    val times = listOf(
                        0,
                        duration / (if (video.tag != OzMediaTag.VideoSelfieScan) 2.0 else 2.5),
                        duration
                    )
                    // Frames the retriever cannot produce are dropped, so the archive may hold
                    // fewer than three.
                    times.mapNotNull {
                        mediaMetadataRetriever.getFrameAtTime(
                            it.toLong(), MediaMetadataRetriever.OPTION_CLOSEST
                        )
                    }
                } finally {
                    // Released even when extraction throws, before any scaling starts.
                    mediaMetadataRetriever.release()
                }
                val scaledFrames = frames.map {
                    // Scaled to 240 wide by 320 high without filtering before packing.
                    Bitmap.createScaledBitmap(it, 240, 320, false)
                }
                FileHelper.packBitmaps(CoreInternal.context, scaledFrames)
            }.getOrNull()
        }

        internal fun clearMediaFiles(mediaSet: Set<OzAbstractMedia>) {
            // Each delete runs on its own, so one failure does not stop the rest. A false return
            // or an exception is ignored.
            mediaSet.forEach { runCatching { it.mediaFile.delete() } }
        }

    }
}
