/*
 * Runs a camera liveness check. It opens a Camera2 device, streams throttled frames to one
 * PodiumRulesInspector per action, records a video or a single shot for each action, and collects
 * the resulting media. startLiveness picks the camera in checkCamera, starts the camera thread,
 * requests online license activation where needed and starts the first action; openCamera then
 * builds the capture session from initAndCollectSurfaces. Inspector results flow into
 * handleAnalysisResult, which starts and stops recording, counts attempts and advances through
 * actions until checkLicenseAndFinish hands the media to the view. useImageCapture switches the
 * whole recording path between ImageCapture's own encoder and a MediaRecorder fed through a
 * persistent surface, and onDestroy releases every resource.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleCoroutineScope
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.emulator_checker.EmulatorChecker
import com.zenmebex.liveness.sdk.core.emulator_checker.EmulatorCheckerImpl
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.JournalEntry.Context as LoggerContext
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.media.ImageCapture
import com.zenmebex.liveness.sdk.media.ImageHandler
import com.zenmebex.liveness.sdk.media.ImageHandler.Orientation
import com.zenmebex.liveness.sdk.media.NV12Image
import com.zenmebex.liveness.sdk.podium.PodiumRulesInspector
import com.zenmebex.liveness.sdk.podium.entity.AnalysisOutput
import com.zenmebex.liveness.sdk.podium.entity.AnalysisResult
import com.zenmebex.liveness.sdk.podium.utils.PodiumFilesHelper
import com.zenmebex.liveness.sdk.screens.ResolutionHelper
import com.zenmebex.liveness.sdk.system.DeviceInfo
import com.zenmebex.liveness.sdk.system.FileHelper
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import com.zenmebex.liveness.sdk.utils.calculateHash
import com.zenmebex.liveness.sdk.utils.gson
import com.zenmebex.liveness.sdk.utils.isNetworkAvailable
import com.zenmebex.liveness.sdk.utils.reversed
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Instances come only from create in the companion. The emulator checker and the config default to
 * a fresh EmulatorCheckerImpl and the SDK-wide OzLivenessSDK.config.
 */
internal class LivenessPresenter private constructor(
    internal val livenessView: LivenessMVPContract.View,
    private val emulatorChecker: EmulatorChecker = EmulatorCheckerImpl(),
    private val config: OzConfig = OzLivenessSDK.config
) : ErrorHandler,
    LivenessMVPContract.Presenter {

    /**
     * currentActionIndex starts at -1, so currentAction is null until the first takeNextAction
     * moves it to 0. It is null again once the index passes the last action, and that is the
     * signal to finish.
     */
    private var actions: List<OzAction> = emptyList()
    /**
     * One entry is appended per completed action, in action order. The whole list is handed to the
     * view as the SUCCESS result.
     */
    private val resultMedia = ArrayList<OzAbstractMedia>()
    private var currentActionIndex = -1
    private val currentAction: OzAction?
        get() = actions.getOrNull(currentActionIndex)

    /**
     * The only assignment in this class clears it in onDestroy. startRecording, stopRecording and
     * stopLiveness skip their capture-request work while it is null.
     */
    internal var session: CameraCaptureSession? = null
    /**
     * Created by startBackgroundThread and nulled by stopBackgroundThread. Camera state callbacks,
     * session creation and repeating requests are all posted through cameraHandler.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    /**
     * Set only in checkCamera, and only when the sensor orientation matches an Orientation value.
     * Reading it earlier, or after an unmatched orientation, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orientation: Orientation
    private lateinit var cameraManager: CameraManager
    /**
     * Assigned in initAndCollectSurfaces. startCaptureRequest reads it, so that method needs the
     * surfaces collected first.
     */
    private lateinit var previewSurface: Surface
    /**
     * Chosen in checkCamera. It is read by createMediaRecorder, by ImageCapture on the
     * ImageCapture path and by OneShot frame conversion.
     */
    private lateinit var videoSize: Size

    override var previewSize: Size? = null

    private var cameraDevice: CameraDevice? = null
    private var cameraId: String? = null
    private var fileObserver: FileObserver? = null

    /**
     * Read by handleAnalysisResult and openCamera so that they stop reacting once the screen is
     * closing. Nothing in this class writes it.
     */
    @Volatile
    override var isShutDown: Boolean = false

    /**
     * Main-thread scope for collecting inspector results and debug output. runnerScope below runs
     * IO work under a SupervisorJob, so one failing child does not cancel its siblings.
     */
    private var scope = CoroutineScope(Dispatchers.Main)
    private var supervisorJob = SupervisorJob()
    private var runnerScope = CoroutineScope(Dispatchers.IO + supervisorJob)

    internal var livenessInspector: PodiumRulesInspector? = null

    /**
     * While it is zero, handleAnalysisResult ignores every result. Nothing in this class sets it.
     */
    var cameraStartedAt = 0L
    /**
     * totalAttempts counts timeouts across all actions and is never reset. attempts is reset to 0
     * whenever a new action starts.
     */
    private var totalAttempts = 0
    private var attempts = 0
    private var analysisJob: Job? = null
    private var videoFile: File? = null
    private var videoRecorder: ImageCapture.Recorder? = null
    private var observeAnalysisResultsJob: Job? = null

    private var mediaRecorder: MediaRecorder? = null
    private var fpsRange: Range<Int>? = null

    private var uploadFailedVideoCancelable: Cancelable? = null

    /**
     * Only valid on the MediaRecorder path (API 23+ and useImageCapture false), and it throws
     * otherwise. A throwaway recorder writing to /dev/null is prepared with the surface and
     * released, so the surface is configured before the capture session receives it. Every later
     * recorder from startRecording reuses the same surface.
     */
    private val mediaRecorderSurface = lazy {
        if (useImageCapture || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw IllegalStateException()
        }

        val surface = MediaCodec.createPersistentInputSurface()
        val mediaRecorder = createMediaRecorder(surface, "/dev/null")
        mediaRecorder.prepare()
        mediaRecorder.release()
        surface
    }

    /**
     * On the ImageCapture path frames are encoded at full videoSize. Otherwise they only need to
     * be big enough for analysis. The size is fixed at first access, so it reflects whatever
     * inspector exists when openCamera collects the surfaces.
     */
    private val imageCapture = lazy {
        val size = if (useImageCapture) videoSize else analyzeFromVideoSize
        ImageCapture(
            size.width,
            size.height,
            config.optimizeSemiPlanar,
            onImageAvailableListener
        )
    }

    // Value of the lazy if it has already been created, null otherwise
    private val <T> Lazy<T>.initializedValue: T?
        get() = if (isInitialized()) value else null

    /**
     * A frame passes only if more than 33 ms have passed since the last accepted one, which caps
     * analysis at about 30 fps. For example, frames arriving 0, 20 and 40 ms after an accepted
     * frame: the one at 20 is skipped and the one at 40 is accepted.
     */
    private val throttleDelay = 33

    /**
     * Set in startLiveness only for online licenses. It stays null otherwise, and
     * checkLicenseAndFinish treats null as success.
     */
    internal var licenseActivationResult: Deferred<Result<Unit>>? = null

    /**
     * Remaining counts are the limit minus attempts used. For example, singleCount 3 with attempts
     * 1 gives remainBySessionMax 2. Every field is null when attemptSettings or that count is
     * absent.
     */
    private val logAttempts: LoggerContext.Attempts
        get() =
            LoggerContext.Attempts(
                remainBySessionMax = config.attemptSettings?.singleCount?.let { it - attempts },
                singleMax = config.attemptSettings?.singleCount,
                remainCommonMax = config.attemptSettings?.commonCount?.let { it - totalAttempts },
                commonMax = config.attemptSettings?.commonCount
            )

    /**
     * True below API 23 (LOLLIPOP_MR1 is 22), when the config disallows multiple outputs, or once
     * a fatal camera-device error has been persisted by openCamera's onError. In that case the
     * session gets no MediaRecorder surface, and ImageCapture both feeds analysis and encodes the
     * video.
     */
    private val useImageCapture: Boolean
        get() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
            config.disallowMultipleOutputs ||
            PreferencesHelper.getBoolean(PreferencesHelper.KEY_DEVICE_HAS_CAMERA_ERROR_FATAL_DEVICE)

    /**
     * MediaRecorder requires this order: source before output format, and format before the
     * encoder, size and rate setters. A bitrate of zero or less keeps the encoder default, and the
     * frame rate is fixed at 30.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun createMediaRecorder(inputSurface: Surface, filePath: String): MediaRecorder =
        MediaRecorder().apply {
            setOrientationHint(orientation.value)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(filePath)
            val videoBitRate = config.bitrate
            if (videoBitRate > 0) {
                setVideoEncodingBitRate(videoBitRate)
            }
            setVideoSize(videoSize.width, videoSize.height)
            setVideoFrameRate(30)
            setInputSurface(inputSurface)
        }

    /**
     * Frames are converted to the size the inspector expects: the full video size for OneShot and
     * the analysis size otherwise. A conversion failure drops only that frame. lastImageTime is
     * updated even then, so the throttle still applies.
     */
    private val onImageAvailableListener: (NV12Image) -> Unit = { image ->
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastImageTime > throttleDelay) {
            val size = when (currentAction) {
                OzAction.OneShot -> videoSize
                else -> analyzeFromVideoSize
            }
            val tensorImage = runCatching {
                imageHandler.imageToTensorImage(image, size, orientation)
            }
            lastImageTime = currentTime
            tensorImage.getOrNull()?.let { livenessInspector?.submitImage(it) }
        }
    }

    /**
     * Each map entry becomes one log line. Only the first BoundingBox output is drawn, with its
     * coordinates taken against the analysis frame size passed through reversed().
     */
    internal fun updateAnalysisOutput(analysisResult: Map<String, AnalysisOutput>) {
        livenessView.updateLogText(analysisResult.entries.joinToString("\n", transform = AnalysisOutputFormatter))
        analysisResult.values
            .filterIsInstance<AnalysisOutput.BoundingBox>()
            .firstOrNull()
            ?.let {
                livenessView.updateBounds(
                    analyzeFromVideoSize.reversed(),
                    RectF(it.x1, it.y1, it.x2, it.y2)
                )
            }
    }

    /**
     * Dispatches one inspector result to the view and the recording state. OneShotSuccess or
     * Success without a usable file re-enters this method with Restart. ActionTimeOut continues
     * only while both attempt counters stay below their limits. For example, with singleCount 2
     * the first timeout (attempts 1) shows the retry dialog and the second (attempts 2) ends with
     * ATTEMPTS_EXHAUSTED_ERROR. A missing limit counts as Int.MAX_VALUE.
     */
    internal fun handleAnalysisResult(result: AnalysisResult) {
        if (cameraStartedAt == 0L) return
        if (isShutDown) return
        when (result) {
            AnalysisResult.NoAction -> Unit
            is AnalysisResult.Hint -> {
                livenessView.setFaceFitted(false)
                livenessView.updateHint(result.messageResId, result.icon)
            }
            AnalysisResult.NoFace -> {
                livenessView.setFaceFitted(false)
                livenessView.updateHint(R.string.action_hint_no_face)
            }
            AnalysisResult.GestureSuccess -> {
                livenessView.setFaceFitted(true)
                livenessView.updateHint(R.string.action_hint_OK_intermediate)
            }
            is AnalysisResult.Restart -> {
                livenessView.setFaceFitted(false)
                if (currentAction == OzAction.Scan) {
                    livenessView.stopScan()
                }
                livenessView.updateHint(result.rule?.messageResId ?: R.string.action_hint_not_centered)
                livenessView.updateFrameRelativeHeight(livenessInspector?.frameRelativeWidth ?: 0.6f)
                // The recorder is released before handleFailedActionVideo, so the file it renames
                // and uploads is finalized.
                stopRecording(false, result.rule?.message_key)
                handleFailedActionVideo()
            }
            AnalysisResult.StartCapture -> {
                livenessView.setFaceFitted(true)
                currentAction?.hint?.let { livenessView.updateHint(it.messageResId, it.icon) }
                livenessView.updateFrameRelativeHeight(livenessInspector?.frameRelativeWidth ?: 0.6f)
                if (currentAction == OzAction.Scan) {
                    livenessView.startScan()
                }
                // OneShot records no video. Only the start is logged, and the shot arrives later
                // as the bitmap in OneShotSuccess.
                if (currentAction == OzAction.OneShot) {
                    logRecordStarted()
                } else {
                    startRecording()
                }
            }
            is AnalysisResult.OneShotSuccess ->
                FileHelper.packBitmaps(CoreInternal.context, listOf(result.bitmap))?.let { archivePath ->
                    stopRecording(false, "success")
                    resultMedia.add(
                        OzAbstractMedia.OzShotSet(
                            OzMediaTag.VideoSelfieOneShot,
                            archivePath.absolutePath,
                            hash = archivePath.calculateHash("SHA-256")
                        )
                    )
                    OzLogger.log(
                        OzLivenessSDK.LOG_TAG,
                        "Shot set record success: file ${archivePath.name} exists ${archivePath.exists()}, " +
                            "size ${archivePath.length() / 1024} KB"
                    )
                    logRecordSaved(archivePath)
                    logRecordFinished("success")
                    // Advancing here cancels the analysisJob of the action just completed and
                    // starts the next inspector, or finishes after the last action.
                    takeNextAction()
                } ?: handleAnalysisResult(AnalysisResult.Restart())
            AnalysisResult.Success ->
                videoFile?.takeIf { it.exists() && it.length() > 0 }?.let { recordedVideo ->
                    stopRecording(false, "success")
                    // packOzVideo reads currentAction and livenessInspector, so it has to run
                    // before takeNextAction replaces them.
                    resultMedia.add(packOzVideo(recordedVideo))
                    OzLogger.log(
                        OzLivenessSDK.LOG_TAG,
                        "Video record success: file ${recordedVideo.name} exists ${recordedVideo.exists()}, " +
                            "size ${recordedVideo.length() / 1024} KB"
                    )
                    logRecordSaved(recordedVideo)
                    takeNextAction()
                } ?: handleAnalysisResult(AnalysisResult.Restart())
            AnalysisResult.Flare -> livenessView.lowLightDetected(1.0f)
            AnalysisResult.PreparingTimeOut -> {
                // Cancelled rather than reset, because the screen is shut down right after with
                // FACE_ALIGNMENT_TIMEOUT.
                livenessInspector?.cancel()
                livenessView.shutDown(OzLivenessResultCode.FACE_ALIGNMENT_TIMEOUT)
            }
            AnalysisResult.ActionTimeOut -> {
                // Reset, not replaced: the same inspector is reused after the retry dialog, while
                // the attempt counters keep growing.
                livenessInspector?.reset()
                attempts++
                totalAttempts++
                if (totalAttempts < (config.attemptSettings?.commonCount ?: Int.MAX_VALUE) &&
                    attempts < (config.attemptSettings?.singleCount ?: Int.MAX_VALUE)
                ) {
                    stopRecording(false, "timeout")
                    handleFailedActionVideo()
                    livenessView.showActionTimeoutDialog()
                } else {
                    livenessView.shutDown(OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR)
                }
            }
            is AnalysisResult.Failure ->
                livenessView.shutDown(OzLivenessResultCode.ERROR, errorMessage = result.throwable.message)
            else -> Unit
        }
    }

    /**
     * With two actions the index goes -1→0 and then 0→1, each time starting an action; 1→2 yields
     * null and finishes. An empty action list finishes on the first call with no media. The final
     * stopRecording(true, ...) also cancels the last inspector.
     */
    private fun takeNextAction() {
        currentActionIndex++
        analysisJob?.cancel()
        if (currentAction == null) {
            stopRecording(true, "success")
            checkLicenseAndFinish()
        } else {
            startAction(false)
        }
    }

    /**
     * Falls back to 320x240 when there is no inspector yet or it reports no input size.
     */
    private val analyzeFromVideoSize: Size
        get() = livenessInspector?.inputSize?.reversed() ?: Size(320, 240)

    /**
     * A new action gets a fresh attempt count, a new action session id and a new inspector. The
     * old inspector is cancelled, and results are collected on the main scope. A restart only
     * resets the current inspector and keeps the attempt count.
     */
    private fun startAction(isAfterRestart: Boolean) {
        val action = currentAction ?: return
        if (!isAfterRestart) {
            attempts = 0
            OzLogger.actionSessionId = UUID.randomUUID().toString()
            val inspector = PodiumRulesInspector(CoreInternal.context, config, action)
            livenessInspector?.cancel()
            livenessInspector = inspector
            logActionStart()

            analysisJob = scope.launch {
                collectAnalysisResults(inspector)
            }
        } else {
            livenessInspector?.reset()
        }
    }

    /**
     * Picks the first camera whose lens facing matches config.useMainCamera and shuts down with a
     * missing-camera code if there is none. It then derives orientation, video and preview sizes
     * and an AE fps range, and writes the camera details to the journal. Any exception is routed
     * to onError.
     */
    private fun checkCamera(context: Context): Unit =
        with(context) {
            val windowManager: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            try {
                OzLogger.log(OzLivenessSDK.LOG_TAG, "check camera")
                val wantedLensFacing =
                    if (config.useMainCamera) {
                        CameraCharacteristics.LENS_FACING_BACK
                    } else {
                        CameraCharacteristics.LENS_FACING_FRONT
                    }

                val (cameraId, cameraCharacteristics) =
                    cameraManager.cameraIdList.asSequence()
                        .map {
                            it to cameraManager.getCameraCharacteristics(it)
                        }
                        .firstOrNull {
                            it.second.get(CameraCharacteristics.LENS_FACING) == wantedLensFacing
                        } ?: run {
                        if (config.useMainCamera) {
                            livenessView.shutDown(OzLivenessResultCode.DEVICE_HAS_NO_MAIN_CAMERA)
                        } else {
                            livenessView.shutDown(OzLivenessResultCode.DEVICE_HAS_NO_FRONT_CAMERA)
                        }
                        return
                    }

                this@LivenessPresenter.cameraId = cameraId

                val sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                // A sensor orientation with no matching Orientation leaves orientation unset.
                // Logging still runs and the screen is shut down below.
                val cameraOrientation = Orientation.values().firstOrNull { it.value == sensorOrientation }
                cameraOrientation?.let { orientation = it }

                val rotation = windowManager.defaultDisplay.rotation
                // When ResolutionHelper reports a swap, the width and height of the sensor's
                // physical size and of the screen are exchanged before use.
                val swappedDimensions = ResolutionHelper.needSwapDimensions(sensorOrientation, rotation)
                val physicalSize =
                    cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                        ?.let {
                            if (swappedDimensions) Pair(it.height, it.width) else Pair(it.width, it.height)
                        }
                val availableFL = cameraCharacteristics
                    .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    ?.toList()
                    .orEmpty()
                // Angle per focal length: 2·atan(size / (2·focal)), in degrees, for both the
                // horizontal and the vertical side. For example, a 4.8 mm side with a 4 mm lens
                // gives atan(0.6)≈0.540 rad, ×2≈1.081 rad≈61.9°.
                val calculatedDiagonal = physicalSize?.let { (sw, sh) ->
                    availableFL.map {
                        val d = Math.atan((sw / (it * 2)).toDouble()).toFloat() * 2f
                        val x = (d * 180 / Math.PI).toFloat()
                        val d1 = Math.atan((sh / (it * 2)).toDouble()).toFloat() * 2f
                        val y = (d1 * 180 / Math.PI).toFloat()
                        x to y
                    }
                }

                val displayMetrics = resources.displayMetrics
                val screenWidth = if (!swappedDimensions) displayMetrics.widthPixels else displayMetrics.heightPixels
                val screenHeight = if (!swappedDimensions) displayMetrics.heightPixels else displayMetrics.widthPixels
                // Kept unswapped, in the display's current orientation, because it is only logged.
                val displaySize = Size(displayMetrics.widthPixels, displayMetrics.heightPixels)

                val streamConfigurationMap = cameraCharacteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]!!

                // Sizes are queried for the consumer that will actually receive the frames. If
                // that yields null or an empty array, the YUV_420_888 sizes are used instead.
                val videoFormat = if (useImageCapture) ImageReader::class.java else MediaRecorder::class.java
                val videoSizes = streamConfigurationMap
                    .getOutputSizes(videoFormat)
                    ?.takeIf {
                        it.isNotEmpty()
                    }
                    ?: streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)

                videoSize = ResolutionHelper.getOptimalVideoSize(videoSizes, config.resolution)
                previewSize =
                    ResolutionHelper.getOptimalPreviewSize(
                        streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)!!,
                        screenWidth,
                        screenHeight
                    )

                // Keeps ranges whose lower bound is at most 30 and prefers the highest upper
                // bound, then the highest lower bound within it. For example, from [15,15], [7,30]
                // and [30,30] it picks [30,30]. It is null when the key is missing or nothing
                // qualifies, and then no AE fps range is set on requests.
                fpsRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                    ?.asSequence()
                    ?.filter { it.lower <= 30 }
                    ?.groupBy { it.upper }
                    ?.asSequence()
                    ?.sortedByDescending { it.key }
                    ?.map { (_, ranges) -> ranges.sortedByDescending { it.lower } }
                    ?.flatten()
                    ?.firstOrNull()

                OzLogger.logJournal(
                    JournalEntry.Event.CAMERA_RESOLUTIONS,
                    LoggerContext(cameraResolutions = videoSizes.map { "${it.width}x${it.height}" })
                )

                OzLogger.log(OzLivenessSDK.LOG_TAG, "  displaySize - $displaySize")
                OzLogger.log(OzLivenessSDK.LOG_TAG, "  videoSize - $videoSize")
                OzLogger.log(OzLivenessSDK.LOG_TAG, "  previewSize - $previewSize")

                OzLogger.logJournal(
                    JournalEntry.Event.CHECK_START,
                    LoggerContext(
                        actions = actions.map { it.name },
                        platform = "podium",
                        rules = listOf("podium_lite 0008"),
                        cameraInfo = LoggerContext.CameraInfo(
                            displayResolution =
                            LoggerContext.CameraInfo.Dimension(
                                width = displaySize.width,
                                height = displaySize.height
                            ),
                            videoResolution =
                            LoggerContext.CameraInfo.Dimension(
                                width = videoSize.width,
                                height = videoSize.height
                            ),
                            previewResolution =
                            LoggerContext.CameraInfo.Dimension(
                                width = previewSize?.width ?: 0,
                                height = previewSize?.height ?: 0
                            ),
                            physicalSize = physicalSize?.let {
                                LoggerContext.CameraInfo.DimensionF(width = it.first, height = it.second)
                            },
                            horizontalVertical20MmAngle = availableFL,
                            calculatedDiagonalAngle = calculatedDiagonal?.map {
                                LoggerContext.CameraInfo.DimensionF(width = it.first, height = it.second)
                            },
                            encoder = ImageCapture.encoders
                        ),
                        rulesVersion = PodiumFilesHelper.getRulesVersion(CoreInternal.context)
                    )
                )

                if (cameraOrientation == null) {
                    livenessView.shutDown(OzLivenessResultCode.DEVICE_CAMERA_CONFIGURATION_NOT_SUPPORTED)
                }

                // Runs off the main thread inside runnerScope. The result is only written to the
                // journal and does not affect the flow.
                runnerScope.launch(Dispatchers.Default) {
                    val result = emulatorChecker.check(cameraCharacteristics, OzLogger)

                    OzLogger.logJournal(
                        JournalEntry.Event.EMULATOR_CHECKER,
                        LoggerContext(
                            message = gson.toJson(result),
                            deviceInfo = DeviceInfo.phoneInfo
                        )
                    )
                }
            } catch (e: Exception) {
                onError(e)
            }
        }

    /**
     * The hint update runs on Main, then the coroutine waits on IO for license activation, if any,
     * before closing the camera. A failed activation ends with the OzException's apiErrorCode, or
     * 30 for other errors. Otherwise, including when no activation was requested, the view gets
     * SUCCESS with the collected media.
     */
    private fun checkLicenseAndFinish() = runnerScope.launch {
        withContext(Dispatchers.Main) {
            updateLicenseHint(this@LivenessPresenter)
        }

        val licensePresult = licenseActivationResult?.await()
        stopLiveness()
        if (licensePresult?.isSuccess == false) {
            livenessView.shutDown(
                (licensePresult.exceptionOrNull() as? OzException)?.apiErrorCode ?: 30,
                errorMessage = licensePresult.exceptionOrNull()?.message
            )
        } else {
            livenessView.shutDown(OzLivenessResultCode.SUCCESS, result = resultMedia)
        }
    }

    /**
     * Each release runs in its own try block, so one failure does not skip the rest. The SDK-wide
     * cancelable is cleared only if it still refers to this presenter's livenessCancelable.
     */
    override fun onDestroy() {
        session = null
        if (OzLivenessSDK.currentLivenessCancelable?.get() == livenessCancelable) {
            OzLivenessSDK.currentLivenessCancelable = null
        }

        listOf<() -> Any?>(
            { mediaRecorder?.release() },
            { mediaRecorderSurface.initializedValue?.release() },
            { imageCapture.initializedValue?.release() },
            { uploadFailedVideoCancelable?.cancel() },
            { imageHandler.destroy() },
            { stopBackgroundThread() },
            { fileObserver?.stopWatching() },
            { licenseActivationResult?.cancel() },
            { runnerScope.cancel() },
            { livenessInspector?.cancel() },
            { scope.cancel() }
        ).forEach { action ->
            try {
                action()
            } catch (e: Exception) {
                OzLogger.log(OzLivenessSDK.LOG_TAG, "exception in onDestroy: ${e.message}")
            }
        }
    }

    /**
     * An IllegalStateException mentioning CameraDevice gets VIDEO_RECORD_ERROR, the same code the
     * camera error callback uses. Everything else gets ERROR.
     */
    override fun onError(throwable: Throwable) {
        // The stack trace is joined into the message, so both log sinks receive it in full.
        val errorMessage = "${throwable.message ?: ""}\n${throwable.stackTrace.joinToString("\n")}"
        OzLogger.log(OzLivenessSDK.LOG_TAG, errorMessage)
        OzLogger.logError(errorMessage)

        // The integrator's callback is notified before the view is shut down.
        OzLivenessSDK.config.livenessErrorCallback?.onError(throwable)

        livenessView.shutDown(
            when (throwable) {
                is IllegalStateException -> if (throwable.message?.contains("CameraDevice") == true) {
                    OzLivenessResultCode.VIDEO_RECORD_ERROR
                } else {
                    OzLivenessResultCode.ERROR
                }
                else -> OzLivenessResultCode.ERROR
            },
            null,
            throwable.message ?: throwable.javaClass.simpleName
        )
    }

    /**
     * Registered weakly in the SDK at startLiveness. Cancelling shuts the screen down with
     * FORCE_CLOSED.
     */
    private val livenessCancelable = object : Cancelable {
        override fun cancel() {
            livenessView.shutDown(OzLivenessResultCode.FORCE_CLOSED)
        }
    }

    /**
     * isFirstLaunch is process-wide, so only the first run in a process keeps the existing logger
     * session ids; later runs share one new UUID for events and scenario. cameraManager has to be
     * set before checkCamera, and the camera thread has to exist before openCamera. Without
     * network the screen is told to shut down, but activation is still requested.
     */
    override fun startLiveness(
        context: Context,
        actions: List<OzAction>,
        lifecycleCoroutineScope: LifecycleCoroutineScope
    ) {
        if (isFirstLaunch) {
            isFirstLaunch = false
        } else {
            UUID.randomUUID().toString().also {
                OzLogger.eventsSessionId = it
                OzLogger.scenarioSessionId = it
            }
        }

        this.actions = actions
        OzLivenessSDK.currentLivenessCancelable = WeakReference(livenessCancelable)

        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        startBackgroundThread()
        checkCamera(context)

        OzLivenessSDK.run {
            if (licenseManager.isOnlineLicense) {
                // 23: no network connection
                if (!context.isNetworkAvailable()) {
                    livenessView.shutDown(23)
                }
                licenseManager.activateOnlineLicenseAsync()
            } else {
                null
            }
        }?.also {
            licenseActivationResult = it
        }

        takeNextAction()
    }

    /**
     * Aborts captures, closes the device and stops the camera thread. Failures here are only
     * logged, but stopBackgroundThread reports its own failures through onError.
     */
    override fun stopLiveness() {
        try {
            session?.abortCaptures()
            cameraDevice?.close()
            cameraDevice = null
            stopBackgroundThread()
        } catch (e: Exception) {
            OzLogger.log(OzLivenessSDK.LOG_TAG, "exception in onStop: ${e.message}")
        }
    }

    /**
     * The collector is bound to the inspector present when it is enabled. Inspectors created for
     * later actions are not observed by this job.
     */
    override fun switchDebugVisualization(allow: Boolean) {
        if (allow) {
            observeAnalysisResultsJob = scope.launch {
                livenessInspector?.analysisOutput?.collect(DebugOutputCollector(this@LivenessPresenter))
            }
        } else {
            observeAnalysisResultsJob?.cancel()
        }
    }

    /**
     * Runs only when a recording file exists, saving failed videos is enabled, the SDK is logged
     * in and an action is current. The file is renamed to a timestamp name, and only a non-empty
     * file is uploaded, tagged for the current action with the ACTION_FAILED debug type. Any
     * earlier upload is cancelled first, and all failures are swallowed by runCatching.
     */
    private fun handleFailedActionVideo() =
        kotlin.runCatching {
            val recordedVideo = videoFile
            val action = currentAction
            if (recordedVideo != null &&
                config.saveFailedActionVideo &&
                OzLivenessSDK.isLoggedIn() &&
                action != null
            ) {
                val failedVideo =
                    FileHelper.initFile(CoreInternal.context, System.currentTimeMillis().toString())
                recordedVideo.renameTo(failedVideo)
                failedVideo.deleteOnExit()

                if (failedVideo.length() > 0) {
                    OzLogger.log(
                        OzLivenessSDK.LOG_TAG,
                        "Action failed: video recorded ${failedVideo.name}, " +
                            "exists ${failedVideo.exists()}, size ${failedVideo.length() / 1024} KB"
                    )
                    uploadFailedVideoCancelable?.cancel()
                    uploadFailedVideoCancelable =
                        AnalysisRequest.Builder()
                            .uploadMedia(
                                OzAbstractMedia.OzVideo(
                                    action.ozMediaTag,
                                    failedVideo.absolutePath,
                                    null,
                                    null
                                )
                            )
                            .addFolderMeta(
                                mapOf(
                                    "debug_type" to JournalEntry.Event.ACTION_FAILED.value
                                )
                            )
                            .build()
                            .run(ActionVideoUploadListener(failedVideo))
                }
            }
        }

    /**
     * Needs cameraId from checkCamera. On opening, the capture session is created with every
     * collected surface on the camera handler. ERROR_CAMERA_DEVICE is persisted, which makes
     * useImageCapture true on later runs, and every camera error ends the screen with
     * VIDEO_RECORD_ERROR.
     */
    @SuppressLint("MissingPermission")
    override fun openCamera(previewSurfaceTexture: SurfaceTexture) {
        if (isShutDown) return
        val cameraStateCallback =
            object :
                CameraDevice.StateCallback() {
                override fun onOpened(currentCameraDevice: CameraDevice) {
                    val captureStateCallback = CaptureSessionStateCallback(currentCameraDevice, this@LivenessPresenter)
                    cameraDevice = currentCameraDevice
                    try {
                        currentCameraDevice.createCaptureSession(
                            initAndCollectSurfaces(previewSurfaceTexture),
                            captureStateCallback,
                            cameraHandler
                        )
                    } catch (e: Exception) {
                        this@LivenessPresenter.onError(e)
                    }
                }

                override fun onDisconnected(currentCameraDevice: CameraDevice) {
                    try {
                        val caption = "Camera $cameraId has been disconnected"
                        OzLogger.log(OzLivenessSDK.LOG_TAG, caption)
                        currentCameraDevice.close()
                        cameraDevice = null
                    } catch (e: Exception) {
                        this@LivenessPresenter.onError(e)
                    }
                }

                override fun onError(currentCameraDevice: CameraDevice, error: Int) {
                    if (error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
                        PreferencesHelper.putBoolean(PreferencesHelper.KEY_DEVICE_HAS_CAMERA_ERROR_FATAL_DEVICE, true)
                    }

                    val errorDescription =
                        when (error) {
                            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                            else -> "Unknown"
                        }

                    val message = "Camera $cameraId error: ($error) $errorDescription"
                    OzLogger.log(OzLivenessSDK.LOG_TAG, message)
                    livenessView.shutDown(OzLivenessResultCode.VIDEO_RECORD_ERROR, null, message)
                }
            }

        cameraManager.openCamera(cameraId!!, cameraStateCallback, cameraHandler)
    }

    /**
     * The preview buffer is sized to previewSize. The session gets preview, ImageCapture and, on
     * the MediaRecorder path, the recorder surface; individual requests then target a subset of
     * these. On an exception onError runs, and whatever was collected so far is still returned.
     */
    private fun initAndCollectSurfaces(previewSurfaceTexture: SurfaceTexture): List<Surface> {
        OzLogger.log(OzLivenessSDK.LOG_TAG, "initAndCollectSurfaces")
        val previewCaptureSurfaces = mutableListOf<Surface>()
        try {
            previewSize?.let { previewSurfaceTexture.setDefaultBufferSize(it.width, it.height) }
            previewSurface = Surface(previewSurfaceTexture)
            previewCaptureSurfaces.add(previewSurface)
            previewCaptureSurfaces.add(imageCapture.value.surface)
            if (!useImageCapture) {
                previewCaptureSurfaces.add(mediaRecorderSurface.value)
            }
        } catch (e: Exception) {
            onError(e)
        }
        return previewCaptureSurfaces
    }

    private val imageHandler = ImageHandler()
    private var lastImageTime = 0L

    /**
     * Guards startRecording and stopRecording so that repeated calls do not start a second
     * recorder or release one twice.
     */
    private val isRecording = AtomicBoolean(false)

    private fun logActionStart() {
        OzLogger.logJournal(
            JournalEntry.Event.ACTION_START,
            LoggerContext(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = logAttempts
            )
        )
    }

    /**
     * Logs the restart with the message "timeout", then resets the current inspector while keeping
     * its attempt count.
     */
    override fun restartCurrentAction() {
        OzLogger.logJournal(
            JournalEntry.Event.ACTION_RESTART,
            LoggerContext(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = logAttempts,
                message = "timeout"
            )
        )
        startAction(true)
    }

    private fun logRecordStarted() {
        OzLogger.logJournal(
            JournalEntry.Event.ACTION_RECORD_START,
            LoggerContext(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = logAttempts
            )
        )
    }

    private fun logRecordFinished(message: String?) {
        OzLogger.logJournal(
            JournalEntry.Event.ACTION_RECORD_FINISH,
            LoggerContext(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = logAttempts,
                message = message
            )
        )
    }

    private fun logRecordSaved(file: File) {
        // Read here, before takeNextAction moves past the recorded action.
        val recordedAction = currentAction?.name
        val recordAttempts = logAttempts
        // Any failure while hashing or reading metadata yields a null hash and null video info,
        // and the journal entry is still written. The frame count is read only on API 28+ and the
        // level only on API 23+; otherwise both are 0. Format details come from track 0.
        scope.launch(Dispatchers.IO) {
            val (hash, videoInfo) =
                kotlin.runCatching {
                    val hash = file.calculateHash()
                    val metadataRetriever = MediaMetadataRetriever()
                    metadataRetriever.setDataSource(file.absolutePath)
                    val duration =
                        metadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION
                        )?.toLong()
                            ?: 0
                    val bitrate =
                        metadataRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_BITRATE
                        )
                    val frameCount =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            metadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
                            )
                                ?.toIntOrNull()
                                ?: 0
                        } else {
                            0
                        }
                    val size = file.length()
                    metadataRetriever.release()

                    val extractor = MediaExtractor()
                    val format = try {
                        extractor.setDataSource(file.absolutePath)

                        extractor.getTrackFormat(0)
                    } finally {
                        extractor.release()
                    }
                    val profile = format.getInteger(MediaFormat.KEY_PROFILE)
                    val level =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            format.getInteger(MediaFormat.KEY_LEVEL)
                        } else {
                            0
                        }

                    hash to
                        LoggerContext.VideoInfo(
                            bitrate,
                            "$duration ms",
                            ImageCapture.encoderName,
                            frameCount,
                            profile,
                            level,
                            size
                        )
                }
                    .getOrDefault(null to null)

            OzLogger.logJournal(
                JournalEntry.Event.ACTION_RECORD_SAVED,
                LoggerContext(
                    actions = actions.map { it.name },
                    currentAction = recordedAction,
                    attempts = recordAttempts,
                    videoInfo = videoInfo?.let { gson.toJsonTree(it).asJsonObject },
                    hash = hash
                )
            )
        }
    }

    /**
     * The tag falls back to Blank when no action is current. The best-shot frame is taken at the
     * inspector's maxConfidenceTs. For example, maxConfidenceTs 2500 ms on a 2000 ms video
     * requests min(2,500,000, 2,000,000) = 2,000,000 µs. Any failure returns the video without a
     * best shot.
     */
    private fun packOzVideo(file: File): OzAbstractMedia {
        val tag = currentAction?.ozMediaTag ?: OzMediaTag.Blank
        val video = OzAbstractMedia.OzVideo(
            tag,
            file.absolutePath,
            hash = file.calculateHash("SHA-256")
        )
        return kotlin.runCatching {
            val inspector = livenessInspector ?: return video
            val maxConfidenceTs = inspector.maxConfidenceTs
            val metadataRetriever = MediaMetadataRetriever()
            metadataRetriever.setDataSource(file.absolutePath)
            val duration =
                metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )?.toLong()
                    ?: 0
            // frame with the highest confidence, in microseconds, clamped to the video length
            val bestFrame = metadataRetriever.getFrameAtTime(Math.min(maxConfidenceTs * 1000, duration * 1000))
            metadataRetriever.release()
            if (bestFrame != null) {
                return video.copy(bestShotPath = FileHelper.saveBitmap(CoreInternal.context, bestFrame))
            }
            video
        }.getOrDefault(video)
    }

    /**
     * The camera callbacks and requests in this class post to the looper of this dedicated thread.
     */
    private fun startBackgroundThread() {
        try {
            cameraThread =
                HandlerThread("CameraBackground").also { it.start() }
            cameraHandler = Handler(cameraThread!!.looper)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * TEMPLATE_RECORD request that always targets the preview and ImageCapture, and the recorder
     * surface only while recording. Replacing the repeating request is how frames start or stop
     * flowing to the recorder. It returns the sequence id, or null after onError.
     */
    internal fun startCaptureRequest(currentSession: CameraCaptureSession, withMediaRecorder: Boolean): Int? =
        try {
            currentSession.device.createCaptureRequest(
                CameraDevice.TEMPLATE_RECORD
            ).apply {
                addTarget(previewSurface)
                addTarget(imageCapture.value.surface)
                if (withMediaRecorder) {
                    addTarget(mediaRecorderSurface.value)
                }
                fpsRange?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
            }
                .let { captureRequest ->
                    currentSession.setRepeatingRequest(captureRequest.build(), null, cameraHandler)
                }
        } catch (e: Exception) {
            onError(e)
            null
        }

    /**
     * Each recording goes to a new mp4 file. On the MediaRecorder path the camera is retargeted to
     * the recorder surface before the recorder starts. That path is only taken on API 23+, because
     * useImageCapture is already true on older versions. A call while already recording only logs.
     */
    private fun startRecording() {
        if (!isRecording.get()) {
            OzLogger.log(OzLivenessSDK.LOG_TAG, "start record media recorder before")
            videoFile = FileHelper.initFile(CoreInternal.context, UUID.randomUUID().toString() + ".mp4")

            if (useImageCapture) {
                videoRecorder =
                    imageCapture.value.recordVideo(
                        outputFile = videoFile!!,
                        bitRate = config.bitrate,
                        frameRate = 30,
                        orientationHint = orientation.value,
                        errorHandler = this@LivenessPresenter
                    )
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    session?.let { startCaptureRequest(it, true) }
                    mediaRecorder =
                        createMediaRecorder(mediaRecorderSurface.value, videoFile!!.absolutePath).apply {
                            prepare()
                            start()
                        }
                }
            }
            isRecording.set(true)
            logRecordStarted()
        }
        OzLogger.log(OzLivenessSDK.LOG_TAG, "start record media recorder after")
    }

    /**
     * A cancel always cancels the inspector; the rest is a no-op unless a recording is running, so
     * repeated stops are harmless.
     */
    private fun stopRecording(isCancel: Boolean, message: String?) {
        if (isCancel) livenessInspector?.cancel()
        if (!isRecording.get()) {
            return
        }

        val block: () -> Unit = {
            OzLogger.log(OzLivenessSDK.LOG_TAG, "stop record media recorder before")
            if (useImageCapture) {
                runCatching {
                    videoRecorder?.release()
                }
                videoRecorder = null
            } else {
                session?.let { startCaptureRequest(it, false) }
                runCatching { mediaRecorder?.release() }
                mediaRecorder = null
            }
            isRecording.set(false)
            OzLogger.log(OzLivenessSDK.LOG_TAG, "stop record media recorder after")

            logRecordFinished(message)
        }
        // The cancel path only logs failures. The normal path routes failures to onError, which
        // shuts the screen down.
        if (isCancel) {
            try {
                block()
            } catch (e: Exception) {
                OzLogger.log(OzLivenessSDK.LOG_TAG, "error in stopRecord (cancelling): ${e.message}")
            }
        } else {
            try {
                block()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * quitSafely lets already queued camera messages run, and join waits for the thread to end.
     * Once the fields are nulled, a second call does nothing.
     */
    private fun stopBackgroundThread() {
        try {
            cameraThread?.quitSafely()
            cameraThread?.join()
            cameraThread = null
            cameraHandler = null
        } catch (e: Exception) {
            onError(e)
        }
    }

    companion object {

        /**
         * Shared by every presenter in the process and read once per startLiveness.
         */
        private var isFirstLaunch = true

        /**
         * Builds a presenter with the default emulator checker and the SDK config.
         */
        fun create(livenessView: LivenessMVPContract.View): LivenessPresenter {
            return LivenessPresenter(livenessView)
        }
    }
}
