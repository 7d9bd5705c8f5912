/*
 * Runs liveness and face-matching checks on the device against captured media and journals each
 * step. For liveness, each media item becomes frames (one photo, every image in a zip archive, or
 * three video frames), and a lazily built spoofing model scores them. Each item's median score
 * passes when it is at or below a threshold. For biometry, each image is cropped to 3:4 and
 * aligned by facial landmarks when they are found, a bio model scores each neighbouring pair, and
 * the check passes when the lowest pair score reaches its threshold. Both public entry points
 * first require the full build and a license flag, and preload can build the two models early on a
 * background thread.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Size
import com.zenmebex.liveness.sdk.BuildConfig
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.ondevice.analyzers.Analyzer
import com.zenmebex.liveness.sdk.analysis.ondevice.analyzers.BioAnalyzer
import com.zenmebex.liveness.sdk.analysis.ondevice.analyzers.PodiumAnalyzer
import com.zenmebex.liveness.sdk.analysis.ondevice.analyzers.SpoofingAnalyzer
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.podium.entity.AnalysisOutput
import com.zenmebex.liveness.sdk.utils.calculateHash
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/**
 * A singleton, so the lazily created analyzers are built at most once and shared by every call;
 * the first call that touches one pays for building it unless preload ran first.
 */
internal object OnDeviceAnalyzer {

    private val livenessAnalyzer: Analyzer<Bitmap?, Float> by lazy { SpoofingAnalyzer() }
    private val faceLandMarksAnalyzer: PodiumAnalyzer by lazy { CoreInternal.podiumAnalyzer }
    private val bioAnalyzer: Analyzer<Pair<Bitmap, Bitmap>, Float> by lazy { BioAnalyzer() }

    /**
     * If the landmark model gives no FacialLandmarks output, or that output has no data, the elvis
     * return hands back the cropped but unaligned frame and no align event is journaled.
     */
    private fun getAlignedFrame(imagePath: String): Bitmap {
        val frame = getFrameForBiometryAnalysis(imagePath)

        // First coordinate of each landmark is scaled by 240, the rest by 320
        val landmarks =
            faceLandMarksAnalyzer.analyzeBitmap(frame).values.filterIsInstance<AnalysisOutput.FacialLandmarks>()
                .firstOrNull()?.data?.map { list -> list.mapIndexed { i, elem -> elem.toDouble() / if (i == 0) 240 else 320 }.toDoubleArray() }?.toTypedArray()
                ?: return frame

        OzLogger.logJournal(
            JournalEntry.Event.ON_DEVICE_ALIGN_FACE,
            JournalEntry.Context(
                alignFaceInfo = JournalEntry.Context.AlignFaceInfo(
                    inputInfo = getOnDeviceImageInfo(
                        imagePath
                    ),
                    outputLandmarks = landmarks.map { it.toList() },
                )
            )
        )

        // The landmarks handed to AlignUtils are the scaled per-point arrays built above, not the
        // raw model output.
        return AlignUtils.align(frame, landmarks)
    }

    /**
     * Crops to a 3:4 width-to-height ratio, anchored at the top-left corner. For example,
     * 1000x1000 gives 4000 > 3000, so the crop is 750x1000. 600x1000 gives 2400 < 3000, so the
     * crop is 600x800. An exact 3:4 bitmap is returned as decoded.
     */
    private fun getFrameForBiometryAnalysis(path: String): Bitmap {
        val bitmap = BitmapFactory.decodeFile(path)

        val (w, h) = bitmap.width to bitmap.height

        // The ratio is compared in integer cross-multiplication, so only the chosen branch's size
        // uses float rounding.
        val size = when {
            (w * 4) < (h * 3) -> Size(w, (w / 0.75f).toInt())
            (w * 4) > (h * 3) -> Size((h * 0.75f).toInt(), h)
            else -> return bitmap
        }

        return Bitmap.createBitmap(bitmap, 0, 0, size.width, size.height)
    }

    /**
     * Any failure while reading, hashing or decoding the file yields null instead of throwing, so
     * journaling never stops an analysis. File.length() gives bytes, and the size string is height
     * first.
     */
    private fun getOnDeviceImageInfo(imagePath: String) = runCatching {
        val imageSizeMb = File(imagePath).length()
        val imageHash = File(imagePath).calculateHash() ?: ""
        val imageSize =
            BitmapFactory.decodeFile(imagePath).let { b -> "${b.height}x${b.width}" }

        JournalEntry.Context.OnDeviceImageInfo(
            imagePath = imagePath,
            imageHash = imageHash,
            imageSizeSquare = imageSize,
            imageSizeMb = imageSizeMb,
            imageFormat = imagePath.substringAfterLast("."),
        )
    }.getOrNull()

    /**
     * Returns overall success, the minimum pair score and a null per-media map; only media that
     * carry an imagePath take part.
     */
    internal fun runOnDeviceBiometryAnalysis(mediaList: List<OzAbstractMedia>): Triple<Boolean, Float, Map<OzAbstractMedia, Pair<Boolean, Float>>?> {
        if (!BuildConfig.IS_FULL_SDK) throw OzException(
            "To run the on-device analysis, please ensure you use the full SDK version"
        )

        if (!OzLivenessSDK.licenseManager.isOnDeviceLivenessEnabled) throw OzException("On-device-liveness is disabled by license")

        logOnDeviceAnalysisStart(
            type = Analysis.Type.BIOMETRY,
            mediaList = mediaList.map { it.mediaName },
            onDeviceModelName = bioAnalyzer.modelName(),
        )

        val images = mediaList.mapNotNull { it.imagePath }
        if (images.isEmpty()) throw OzException("No media found")

        if (images.size < 2) throw OzException("Media list must consist of at least 2 elements")

        // Each aligned frame is also written as a lossless PNG with a random name in the app's
        // files directory before being paired.
        val imagePairs = images.map {
            val frame = getAlignedFrame(it)
            FileOutputStream(File(CoreInternal.context.filesDir, "${UUID.randomUUID()}.png")).use {
                frame.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    it
                )
            }
            frame
        }.zipWithNext()

        val scores = imagePairs.map {
            // A pair whose analysis throws scores 0, which is below the threshold, so any failed
            // comparison fails the whole check.
            runCatching {
                bioAnalyzer.analyzeData(it)
            }.getOrElse { 0f }
        }

        // Taking the minimum means every pair must match: scores 0.9 and 0.8 give 0.8, which is
        // below 0.84, so the result is false.
        val minScore = scores.minOrNull() ?: 0f

        val isSuccess = minScore >= BIOMETRY_ANALYSIS_THRESHOLD
        logOnDeviceAnalysisResult(
            type = Analysis.Type.BIOMETRY,
            scores = scores,
            score = minScore.toDouble(),
            isSuccess = isSuccess,
            threshold = BIOMETRY_ANALYSIS_THRESHOLD,
        )
        return Triple(isSuccess, minScore, null)
    }

    /**
     * Touching the lazy properties on a new thread builds both models off the caller's thread; the
     * landmark analyzer is not warmed here.
     */
    internal fun preload() {
        thread {
            livenessAnalyzer
            bioAnalyzer
        }
    }

    /**
     * Builds per-media results keyed by the media object; the returned score is the mean of the
     * per-media medians.
     */
    internal fun runOnDeviceLivenessAnalysis(
        mediaList: List<OzAbstractMedia>,
        isHybrid: Boolean = false,
    ): Triple<Boolean, Float, Map<OzAbstractMedia, Pair<Boolean, Float>>> {
        if (!BuildConfig.IS_FULL_SDK) throw OzException(
            "To run the on-device analysis, please ensure you use the full SDK version"
        )

        if (!OzLivenessSDK.licenseManager.isOnDeviceLivenessEnabled) throw OzException("On-device-liveness is disabled by license")

        logOnDeviceAnalysisStart(
            type = Analysis.Type.QUALITY,
            mediaList = mediaList.map { it.mediaName },
            onDeviceModelName = livenessAnalyzer.modelName(),
            isHybridMethod = isHybrid,
        )

        // The hybrid threshold is stricter: a median of 0.4 passes at 0.5 but fails at 0.3.
        val threshold = if (isHybrid) LIVENESS_HYBRID_ANALYSIS_THRESHOLD
        else LIVENESS_ANALYSIS_THRESHOLD

        val allOnDeviceCheckScores = mutableListOf<Float>()
        val mediaAnalysisResults = mediaList.associateWith {
            val scores = runOnDeviceLivenessAnalysis(it)
            allOnDeviceCheckScores += scores
            // Median of the frame scores
            val score =
                scores.sorted().let { sortedScores ->
                    if (sortedScores.isNotEmpty()) {
                        val middle = sortedScores.size / 2
                        // Worked example: sorted scores 0.2, 0.4, 0.6, 0.9 give middle 2 and a
                        // median of (0.4 + 0.6) / 2 = 0.5, which passes the non-hybrid threshold
                        // because the comparison is <=.
                        if (sortedScores.size % 2 == 0) (sortedScores[middle - 1] + sortedScores[middle]) / 2
                        else sortedScores[middle]
                    } else null
                }
            if (score != null) {
                val isSuccess = score <= threshold
                isSuccess to score
            } else false to 1f
        }
        // One failing media item makes the overall result fail, while the reported score is still
        // the average over all items.
        val isOverallSuccess = mediaAnalysisResults.all { it.value.first }

        logOnDeviceAnalysisResult(
            type = Analysis.Type.QUALITY,
            scores = allOnDeviceCheckScores,
            score = mediaAnalysisResults.map { it.value.second }.average(),
            isSuccess = isOverallSuccess,
            threshold = threshold,
        )
        return Triple(
            isOverallSuccess,
            mediaAnalysisResults.values.map { it.second }.average().toFloat(),
            mediaAnalysisResults,
        )
    }

    /**
     * Any exception while decoding or scoring, including a missing file, becomes an empty list,
     * which the caller treats as a failure.
     */
    private fun runOnDeviceLivenessAnalysis(media: OzAbstractMedia): List<Float> = runCatching {
        val frames = when (media) {
            is OzAbstractMedia.OzDocumentPhoto -> {
                OzLogger.logJournal(
                    JournalEntry.Event.ON_DEVICE_IMAGE_INFO,
                    JournalEntry.Context(
                        imageInfo = getOnDeviceImageInfo(media.photoPath)
                    )
                )
                listOf(BitmapFactory.decodeFile(media.photoPath))
            }
            is OzAbstractMedia.OzShotSet -> ZipInputStream(
                FileInputStream(media.archivePath)
            ).use { zis ->
                generateSequence { zis.nextEntry }.map {
                    BitmapFactory.decodeStream(ByteArrayInputStream(zis.readBytes()))
                }.toList()
            }
            is OzAbstractMedia.OzVideo -> MediaMetadataRetriever().run {
                try {
                    FileInputStream(media.videoPath).use { setDataSource(it.fd) }

                    // The duration metadata is in milliseconds, and getFrameAtTime takes
                    // microseconds, hence the factor of 1000. A 4000 ms clip gives sample points
                    // 0, 2,000,000 and 4,000,000.
                    val videoLength = (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLong() ?: 0L) * 1000
                    // With no duration metadata all three points are 0, so the first frame is
                    // taken three times.
                    val framePoints = arrayOf(0L, videoLength / 2, videoLength)
                    val frames = framePoints.toList()
                        .map { getFrameAtTime(it, MediaMetadataRetriever.OPTION_CLOSEST) }

                    OzLogger.logJournal(
                        JournalEntry.Event.ON_DEVICE_VIDEO_INFO,
                        JournalEntry.Context(
                            videoInfo = JournalEntry.Context.OnDeviceVideoInfo(
                                tag = media.mediaName,
                                videoHash = media.mediaFile.calculateHash(),
                                videoDuration = videoLength,
                                videoSizeSquare = frames.firstOrNull()?.let { "${it.height}x${it.width}" } ?: "",
                                videoSizeMb = media.mediaFile.length(),
                                videoSelectedDurations = framePoints.toList(),
                            )
                        )
                    )
                    frames
                } finally {
                    // The retriever is released once the frames are taken and logged, or when
                    // reading fails. The bitmaps stay usable for scoring.
                    release()
                }
            }
        }

        if (frames.isEmpty()) {
            emptyList()
        } else {
            frames.map { frame -> livenessAnalyzer.analyzeData(frame) }
        }
    }.getOrElse { emptyList() }

    /**
     * Journals image info for a path; the info is null when the file cannot be read.
     */
    private fun logOnDeviceImageInfo(imagePath: String) {
        OzLogger.logJournal(
            JournalEntry.Event.ON_DEVICE_IMAGE_INFO,
            JournalEntry.Context(
                imageInfo = getOnDeviceImageInfo(imagePath)
            )
        )
    }

    private fun logOnDeviceAnalysisStart(
        type: Analysis.Type,
        mediaList: List<String>,
        onDeviceModelName: String,
        isHybridMethod: Boolean = false,
    ) {
        // Only the liveness path passes isHybridMethod, so biometry always logs the plain start
        // event.
        val event = when {
            !isHybridMethod -> JournalEntry.Event.ON_DEVICE_ANALYSIS_START
            else -> JournalEntry.Event.HYBRID_ANALYSIS_START
        }
        OzLogger.logJournal(
            event,
            JournalEntry.Context(
                analysisType = type.name,
                mediaList = mediaList,
                onDeviceModelName = onDeviceModelName,
            )
        )
    }

    /**
     * The list of scores holds raw per-frame or per-pair values, while score holds the reduced
     * value that was compared with the threshold.
     */
    private fun logOnDeviceAnalysisResult(
        type: Analysis.Type,
        scores: List<Float>,
        score: Double,
        isSuccess: Boolean,
        threshold: Double,
    ) {
        OzLogger.logJournal(
            event = JournalEntry.Event.ON_DEVICE_ANALYSIS_RESULT,
            context = JournalEntry.Context(
                analysisType = type.name,
                onDeviceScores = scores,
                onDeviceScore = score,
                isSuccess = isSuccess,
                onDeviceThreshold = threshold,
            )
        )
    }

    /**
     * Liveness passes when a score is at or below its threshold, so lower scores mean live;
     * biometry passes when a score is at or above its threshold.
     */
    private const val LIVENESS_ANALYSIS_THRESHOLD = 0.5
    private const val LIVENESS_HYBRID_ANALYSIS_THRESHOLD = 0.3
    private const val BIOMETRY_ANALYSIS_THRESHOLD = 0.84
}
