/*
 * Models one journal record, built by OzLogger.logJournal with the current time and session ids
 * and turned into JSON with Gson. The outer class pairs an Event with a Context; Context is a set
 * of nullable fields, each event filling only those it knows. Its nested classes describe an
 * analysis request, face alignment, image and video details, attempt counts and camera setup.
 */
package com.zenmebex.liveness.sdk.logging

import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.network.model.Payload

/**
 * One event of the SDK's journal, with the session ids current when it was written.
 */
data class JournalEntry(
    val timestamp: Long,
    val event: Event,
    val context: Context,
    val eventSessionId: String,
    val scenarioSessionId: String?,
    val actionSessionId: String?,
) {
    enum class Event {
        SESSION_INIT, ANALYSIS_REQUEST_RUN, ANALYSIS_REQUEST_RESULT, ON_DEVICE_ALIGN_FACE, ON_DEVICE_IMAGE_INFO,
        ON_DEVICE_VIDEO_INFO, ON_DEVICE_ANALYSIS_START, HYBRID_ANALYSIS_START, ON_DEVICE_ANALYSIS_RESULT,
        ACTION_RESTART, ACTION_FINISH, ACTION_FACE_POSITION_RECOMMENDATION, CAMERA_RESOLUTIONS, CHECK_START,
        EMULATOR_CHECKER, ACTION_START, ACTION_RECORD_START, ACTION_RECORD_FINISH, ACTION_RECORD_SAVED,
        ACTION_FAILED, CHECK_FINISH, BRIGHTNESS_CHANGED;

        /**
         * Lowercases the constant's name on each read, e.g. ACTION_RECORD_START gives
         * action_record_start, so renaming a constant changes its value.
         */
        val value: String get() = name.lowercase()
    }

    /**
     * Every field is optional; each event fills the ones it knows. videoInfo holds an
     * OnDeviceVideoInfo or the screen's recorded-video JSON.
     */
    data class Context(
        val requestResult: RequestResult? = null,
        val analysisRequest: AnalysisRequest? = null,
        val alignFaceInfo: AlignFaceInfo? = null,
        val imageInfo: OnDeviceImageInfo? = null,
        val videoInfo: Any? = null,
        val analysisType: String? = null,
        val mediaList: List<String>? = null,
        val onDeviceModelName: String? = null,
        val onDeviceScores: List<Float>? = null,
        val onDeviceScore: Double? = null,
        val isSuccess: Boolean? = null,
        val onDeviceThreshold: Double? = null,
        val actionType: String? = null,
        val analysisOutput: Map<String, Any?>? = null,
        val faceAlignmentMessageKey: String? = null,
        val folderId: String? = null,
        val cameraResolutions: List<String>? = null,
        val actions: List<String>? = null,
        val platform: String? = null,
        val rules: List<String>? = null,
        val cameraInfo: CameraInfo? = null,
        val rulesVersion: String? = null,
        val message: String? = null,
        val deviceInfo: Payload.MetaData.PhoneInfo? = null,
        val currentAction: String? = null,
        val attempts: Attempts? = null,
        val hash: String? = null,
        val mediaType: List<String>? = null,
        val status: String? = null,
        val isAutomatically: Boolean? = null,
        val screenBrightness: Float? = null,
    ) {
        /**
         * Snapshot of an analysis request: each analysis with its mode and the names of its media,
         * the media with tag, path and name, the folder's metadata, and its id when one is known.
         */
        data class AnalysisRequest(
            val analyses: List<Analysis>,
            val media: List<Media>,
            val folderMeta: Map<String, String>,
            val folderId: String?,
        ) {
            data class Analysis(val type: String, val mode: String, val mediaNames: List<String>)

            data class Media(val tag: String, val path: String, val name: String)
        }

        /**
         * Face alignment input and output; inputInfo may be null, and outputLandmarks nests lists
         * of Doubles.
         */
        data class AlignFaceInfo(val inputInfo: OnDeviceImageInfo?, val outputLandmarks: List<List<Double>>)

        /**
         * Every image field is required; imageSizeSquare is kept as text and imageSizeMb as a
         * whole number.
         */
        data class OnDeviceImageInfo(
            val imagePath: String,
            val imageHash: String,
            val imageSizeSquare: String,
            val imageSizeMb: Long,
            val imageFormat: String,
        )

        /**
         * Only videoHash is nullable; the durations are Longs, with videoSelectedDurations a list
         * of them.
         */
        data class OnDeviceVideoInfo(
            val tag: String,
            val videoHash: String?,
            val videoDuration: Long,
            val videoSizeSquare: String,
            val videoSizeMb: Long,
            val videoSelectedDurations: List<Long>,
        )

        /**
         * All four counts are nullable, like the counts in OzAttemptsSettings, where null means no
         * limit.
         */
        data class Attempts(val remainBySessionMax: Int?, val singleMax: Int?, val remainCommonMax: Int?, val commonMax: Int?)

        /**
         * The three resolutions are integer Dimensions, while physicalSize and the calculated
         * angles use DimensionF; physicalSize and calculatedDiagonalAngle may be null.
         */
        data class CameraInfo(
            val displayResolution: Dimension,
            val videoResolution: Dimension,
            val previewResolution: Dimension,
            val physicalSize: DimensionF?,
            val horizontalVertical20MmAngle: List<Float>,
            val calculatedDiagonalAngle: List<DimensionF>?,
            val encoder: List<String>,
        ) {
            data class Dimension(val width: Int, val height: Int)

            data class DimensionF(val width: Float, val height: Float)
        }

        /**
         * Unlike OnDeviceVideoInfo, bitrate and duration are Strings here and encoder may be null.
         */
        data class VideoInfo(
            val bitrate: String?,
            val duration: String,
            val encoder: String?,
            val frameCount: Int,
            val profile: Int,
            val level: Int,
            val size: Long,
        )
    }
}
