/*
 * Runs one liveness action as a frame-by-frame rule state machine. The constructor loads the
 * action's rules (stages, capture values, numeric constants) on a worker thread and waits up to
 * five seconds for them. Frames from submitImage go through a one-slot channel into a coroutine
 * that processes them one at a time. For each frame it runs the podium analyzer, publishes the raw
 * outputs on analysisOutput, updates the rolling captured values and checks the stage that fits
 * the current mode. It then emits one AnalysisResult per frame on output. Mode changes go through
 * setMode, which also moves the preparing and action clocks that the timeouts read.
 */
package com.zenmebex.liveness.sdk.podium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size

import com.zenmebex.liveness.sdk.analysis.ondevice.analyzers.PodiumAnalyzer
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.podium.PodiumRulesInspector.Mode.PREPARING
import com.zenmebex.liveness.sdk.podium.PodiumRulesInspector.Mode.STARTED
import com.zenmebex.liveness.sdk.podium.PodiumRulesInspector.Mode.SUCCESS
import com.zenmebex.liveness.sdk.podium.entity.AnalysisOutput
import com.zenmebex.liveness.sdk.podium.entity.AnalysisResult
import com.zenmebex.liveness.sdk.podium.entity.CaptureValue
import com.zenmebex.liveness.sdk.podium.entity.PodiumCallback
import com.zenmebex.liveness.sdk.podium.entity.Rule
import com.zenmebex.liveness.sdk.podium.entity.Stage
import com.zenmebex.liveness.sdk.podium.entity.StageContainer
import com.zenmebex.liveness.sdk.podium.entity.Transformation
import com.zenmebex.liveness.sdk.podium.entity.UnionOperator
import com.zenmebex.liveness.sdk.podium.utils.PodiumFilesHelper
import com.zenmebex.liveness.sdk.utils.fetchNamedBracesValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow

import org.tensorflow.lite.support.image.TensorImage

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * The opt-in is needed for flatMapConcat, which the frame pipeline uses to keep frames strictly in
 * order.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class PodiumRulesInspector(
    context: Context,
    config: OzConfig,
    private val action: OzAction
) {

    /**
     * The analyzer comes from CoreInternal and is shared, and inputSize reads it as well.
     */
    private val podiumAnalyzer: PodiumAnalyzer = CoreInternal.podiumAnalyzer

    /**
     * Because the parent is a SupervisorJob, a failing child coroutine, such as one send from
     * submitImage, does not cancel the pipeline coroutine; only cancel() stops the whole scope.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)

    /**
     * This is assigned on the executor thread, and reading it before the rule fetch has finished
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var stagesContainer: StageContainer

    private val fetchActionRulesTask: Future<*>

    private var currentCaptureValues: List<CaptureValue> = emptyList()
    /**
     * Each key is a capture value narrowed to a single transformation, and it maps to that pair's
     * stored history; resetCapturedValues creates the keys and inspectRules rewrites the arrays.
     */
    private val capturedValues: MutableMap<CaptureValue, FloatArray> = mutableMapOf()
    /**
     * Numeric constants from the rules, looked up by name when a rule output refers to a constant.
     */
    private val constants: MutableMap<String, Float> = mutableMapOf()
    /**
     * This stays null when the rules give no numeric width for the active camera, even though the
     * frame constant then falls back to 0.6.
     */
    internal var frameRelativeWidth: Float? = null
    /**
     * Holds the fallback frame for one-shot results; cancel() recycles it.
     */
    private var savedFrameBitmap: Bitmap? = null

    /**
     * Only the Blank action may take its length from config.shortActionDuration, and it falls back
     * to its own duration when that is null.
     */
    private val actionDuration: Int = if (action == OzAction.Blank) {
        config.shortActionDuration ?: action.duration
    } else {
        action.duration
    }

    /**
     * With capacity 1 and DROP_OLDEST, send never suspends; while analysis is busy, only the
     * newest waiting frame is kept and older ones are discarded.
     */
    private val input = Channel<TensorImage>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * With the default SharedFlow settings there is no replay or buffer, so results emitted while
     * no one is collecting are lost, and emit waits for any active collectors.
     */
    internal var output = MutableSharedFlow<AnalysisResult>()
    internal var analysisOutput = MutableSharedFlow<Map<String, AnalysisOutput>>()

    /**
     * A value of 0 means the clock is not running; setMode sets and clears both clocks.
     */
    private var actionStartTime: Long = 0
    private var preparingStartTime: Long = 0
    /**
     * This is the offset in ms from actionStartTime to the frame with the highest confidence above
     * 0.5, outside PREPARING; it is cleared by reset().
     */
    var maxConfidenceTs: Long = 0
    /**
     * Starting at -1 lets the first qualifying confidence win.
     */
    private var lastBestScore = -1f
    /**
     * This remembers the last logged recommendation key so that repeated hints are journaled only
     * once.
     */
    private var lastFacePositionRecommendationKey: String? = null
    private val bestScoreThreshold = 0.5f
    /**
     * A null value turns off the PREPARING timeout.
     */
    private val faceAlignmentTimeout = OzLivenessSDK.config.faceAlignmentTimeout

    /**
     * preparingStartTime starts at 0, so the alignment timeout only runs after the first
     * setMode(PREPARING), which happens in reset().
     */
    private var mode: Mode = PREPARING

    init {
        context.apply {
            // Calling shutdown right after submit lets the single worker thread end once the fetch
            // task has finished.
            val actionFetchingExecutor = Executors.newSingleThreadExecutor()
            fetchActionRulesTask = actionFetchingExecutor.submit {
                // Inside apply, the name constants means the rule file's JSON array, so the
                // inspector's own map has to be reached through this@PodiumRulesInspector.
                PodiumFilesHelper.getActionRules(this, action).apply {
                    stagesContainer = stages
                    currentCaptureValues = captureValues
                    constants.map { it.asJsonObject }.forEach { jsonObject ->
                        val name = jsonObject["name"]?.asString ?: return@forEach
                        val value = jsonObject["value"]
                        if (name == "frame" && value.isJsonObject) {
                            // The frame constant is an object with one width per camera, and the
                            // code reads the entry for whichever camera the SDK config uses; a
                            // value that is missing or not a number gives null.
                            val relativeWidth = value.asJsonObject[
                                if (OzLivenessSDK.config.useMainCamera) {
                                    "rear_camera"
                                } else {
                                    "front_camera"
                                }
                            ]?.takeIf { jsonElement -> jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isNumber }
                                ?.asJsonPrimitive
                                ?.asFloat
                            frameRelativeWidth = relativeWidth
                            // For example, if the object has no numeric entry for the active
                            // camera, frameRelativeWidth stays null while constants["frame"]
                            // becomes 0.6.
                            this@PodiumRulesInspector.constants[name] = relativeWidth ?: 0.6f
                        } else if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
                            // Other constants are kept only when their value is a plain number,
                            // and everything else is ignored.
                            this@PodiumRulesInspector.constants[name] = value.asJsonPrimitive.asFloat
                        }
                    }
                }
                // This must run after currentCaptureValues is assigned, because it builds the
                // history keys from that list.
                resetCapturedValues()
            }
            actionFetchingExecutor.shutdown()
        }

        // This blocks the constructing thread until the rules are loaded; Future.get throws
        // TimeoutException after five seconds and wraps any failure of the fetch task in
        // ExecutionException.
        fetchActionRulesTask.get(5, TimeUnit.SECONDS)

        // Each frame is fully analyzed and inspected before the next one is taken. If the analyzer
        // throws, catch emits an empty map, which analysisOutput still receives and inspectRules
        // turns into a Failure.
        scope.launch {
            input.receiveAsFlow()
                .flatMapConcat { tfImage ->
                    flow { emit(runAnalysis(tfImage)) }
                        .conflate()
                        .catch { emit(emptyMap()) }
                        .onEach { analysisOutput.emit(it) }
                        .flatMapConcat { analysisOutputs ->
                            inspectRules(analysisOutputs, tfImage.bitmap)
                        }
                }
                .collect { output.emit(it) }
        }
    }

    /**
     * The analyzer call also tracks peak confidence. For example, if STARTED began at time T and a
     * frame at T+1200 scores 0.7 after a best of 0.6, then lastBestScore becomes 0.7 and
     * maxConfidenceTs becomes 1200.
     */
    private fun runAnalysis(tfImage: TensorImage): Map<String, AnalysisOutput> {
        return podiumAnalyzer.analyzeData(tfImage).apply {
            val confidence = this[KEY_CONFIDENCE] as? AnalysisOutput.FloatOutput
            if (confidence != null &&
                confidence.data > lastBestScore &&
                confidence.data > bestScoreThreshold &&
                mode != PREPARING
            ) {
                lastBestScore = confidence.data
                maxConfidenceTs = System.currentTimeMillis() - actionStartTime
            }
        }
    }
    
    /**
     * All rules of the stage are checked. With AND, the stage is positive only if every rule
     * passes, and no message rule is returned. With OR, the first passing rule (or its passing
     * sub-rule) becomes the message. A stage with no rules counts as positive under AND and
     * negative under OR.
     */
    internal fun inspectRulesForStage(
        stageType: StageType,
        analysisOutputs: Map<String, AnalysisOutput>,
        updatedCaptureValues: Map<CaptureValue, Float>
    ): Pair<PodiumCallback?, Rule?> {
        val stage = getCurrentStage(stageType)
        val ruleChecks = stage.rules.map {
            inspectRule(it, analysisOutputs, updatedCaptureValues)
        }
        val (callbacks, userMessage) = when (stage.operation) {
            UnionOperator.AND -> {
                val hasNoSuccess = ruleChecks.any { !it.second }
                if (hasNoSuccess) {
                    Pair(stage.actions.negative, null)
                } else {
                    Pair(stage.actions.positive, null)
                }
            }
            UnionOperator.OR -> {
                val firstPassedIndex = ruleChecks.indexOfFirst { it.second }
                if (firstPassedIndex > -1) {
                    Pair(stage.actions.positive, ruleChecks[firstPassedIndex].first)
                } else {
                    Pair(stage.actions.negative, null)
                }
            }
        }
        // Callbacks are chosen in priority order. Flare and delete are picked only when their
        // named rule actually passed; after them come RESTART, then START_CAPTURE, then the first
        // listed callback.
        val callback = when {
            callbacks.contains(PodiumCallback.FLARE_IF_NO_FACE_AND_DARK) &&
                ruleChecks.firstOrNull { it.first.message_key == "no_face_and_dark" }?.second == true
            -> PodiumCallback.FLARE_IF_NO_FACE_AND_DARK
            callbacks.contains(PodiumCallback.DELETE_IF_NO_FACE) &&
                ruleChecks.firstOrNull { it.first.message_key == "no_face" }?.second == true
            -> PodiumCallback.DELETE_IF_NO_FACE
            callbacks.contains(PodiumCallback.RESTART) -> PodiumCallback.RESTART
            callbacks.contains(PodiumCallback.START_CAPTURE) -> PodiumCallback.START_CAPTURE
            else -> callbacks.firstOrNull()
        }
        if (callback == PodiumCallback.DELETE_IF_NO_FACE ||
            callback == PodiumCallback.RESTART
        ) {
            // This reset runs here as a side effect, before the caller sees the callback, so mode
            // is already PREPARING when inspectRules builds a Restart or NoFace result.
            reset()
        }
        return Pair(callback, userMessage)
    }
    
    /**
     * Each output name becomes one float argument: a number from the analyzer, a constant, or a
     * captured value. Names that cannot be resolved add nothing, so the argument list can be
     * shorter than rule.output. The result of the first transformation is compared with the
     * threshold by the operator.
     */
    private fun inspectRule(
        rule: Rule,
        analysisOutputs: Map<String, AnalysisOutput>,
        updatedCapturedValues: Map<CaptureValue, Float>
    ): Pair<Rule, Boolean> {
        val args = mutableListOf<Float>()
        value@ for (name in rule.output) {
            if (analysisOutputs.containsKey(name)) {
                analysisOutputs[name]?.let {
                    when (it) {
                        is AnalysisOutput.FloatOutput -> args.add(it.data)
                        is AnalysisOutput.IntOutput -> args.add(it.data.toFloat())
                        else -> Unit
                    }
                }
            } else {
                // Names that are not analyzer keys are parsed for their constant, captured and
                // transformed parts.
                val key = fetchNamedBracesValue("captured", name)
                val transformId = fetchNamedBracesValue("transformed", name)
                val constant = fetchNamedBracesValue("constant", name)
                if (constant != null) {
                    val value = constants[constant]
                    if (value != null) {
                        args.add(value)
                    }
                } else if (key.isNullOrEmpty() || transformId.isNullOrEmpty()) {
                    // A name with no constant part and without both a captured and a transformed
                    // part is skipped.
                    continue@value
                } else {
                    updatedCapturedValues.toList()
                        .find {
                            // The captured entry is matched by its output name and the key of its
                            // single transformation, which is the form resetCapturedValues gives
                            // every key.
                            it.first.output == key && it.first.transformation.firstOrNull()?.key == transformId
                        }
                        ?.let {
                            args.add(it.second)
                        }
                }
            }
        }
        val input = args.toFloatArray()
        // Only the first transformation of a rule is applied.
        val transformation = rule.transformation.firstOrNull()?.apply
        val result = try {
            // A missing transformation, or any error inside it, gives 0f, which is then still
            // compared with the threshold.
            transformation?.invoke(input) ?: 0f
        } catch (t: Throwable) {
            0f
        }
        // A rule with no operator never passes.
        val isValid = rule.operator?.validate?.invoke(result, rule.threshold) ?: false
        // Sub-rules are checked only when the parent passes; the first passing sub-rule replaces
        // the parent as the reported rule, while validity still comes from the parent.
        val sub = if (isValid) {
            rule.sub_rules?.takeIf { it.isNotEmpty() }?.map {
                inspectRule(it, analysisOutputs, updatedCapturedValues)
            }?.firstOrNull { it.second }?.first ?: rule
        } else {
            rule
        }
        return Pair(sub, isValid)
    }
    
    private fun inspectRules(
        analysisOutputs: Map<String, AnalysisOutput>,
        bitmap: Bitmap
    ): Flow<AnalysisResult> = flow {
        // An empty map only comes from the catch in the pipeline, so here it means the analyzer
        // failed.
        if (analysisOutputs.isEmpty()) {
            emit(AnalysisResult.Failure(IllegalStateException("Analysis failure")))
            return@flow
        }

        // Update captured values
        val updatedCaptureValues = capturedValues.mapNotNull { (captureValue, contents) ->
            val analysisOutput = analysisOutputs[captureValue.output]
            // An entry is updated only when this frame has a FloatOutput for its output; otherwise
            // its history is left unchanged and the entry is missing from updatedCaptureValues for
            // this frame.
            val transform = captureValue.transformation.firstOrNull()
            if (analysisOutput is AnalysisOutput.FloatOutput) {
                val (currentValue, storedValues) = when (transform) {
                    Transformation.MAX,
                    Transformation.MIN -> {
                        // For MAX and MIN, the history collapses to the single aggregate, so it
                        // never holds more than one value.
                        val newIterationResult = if (contents.isEmpty()) {
                            analysisOutput.data
                        } else {
                            transform.apply(
                                contents + analysisOutput.data
                            )
                        }
                        Pair(newIterationResult, floatArrayOf(newIterationResult))
                    }
                    Transformation.MEAN_STRONG,
                    Transformation.WEIGHTED_MEAN,
                    Transformation.MEAN -> {
                        // The window is the last length values plus the new one. For example, with
                        // length 3 and history [a,b,c], a new value d is aggregated over [a,b,c,d]
                        // and stored as [a,b,c,d]; the next value e uses [b,c,d,e].
                        val lastSegment = contents.takeLast(captureValue.length)
                            .toMutableList()
                        lastSegment += analysisOutput.data
                        val result = transform.apply(
                            lastSegment.toFloatArray()
                        )
                        Pair(
                            result,
                            contents.takeLast(captureValue.length).toFloatArray() + floatArrayOf(analysisOutput.data)
                        )
                    }
                    else -> {
                        // Any other transformation reports the first stored value, or 0 if there
                        // is none, and does not change the history.
                        val output = contents.firstOrNull() ?: 0f
                        Pair(output, contents)
                    }
                }
                // This only replaces the value of a key that already exists and adds no new keys
                // to the map being iterated.
                capturedValues[captureValue] = storedValues
                Pair(captureValue, currentValue)
            } else {
                null
            }
        }.toMap()

        val isOneShot = action == OzAction.OneShot
        // Map the rules of the current mode's stage to a result
        val result = when (mode) {
            PREPARING -> {
                val (callback, rule) = inspectRulesForStage(
                    StageType.START,
                    analysisOutputs,
                    updatedCaptureValues
                )
                // Log face position recommendations
                if (callback != PodiumCallback.START_CAPTURE) logFacePositionRecommendation(rule, analysisOutputs, updatedCaptureValues)
                // The timeout takes priority over the callback, but the START stage has already
                // been checked and may have called reset(). For example, with a timeout of 10000
                // and a frame at preparingStartTime+10001, the result is PreparingTimeOut.
                if (faceAlignmentTimeout != null &&
                    preparingStartTime > 0L && System.currentTimeMillis() - preparingStartTime > faceAlignmentTimeout
                ) {
                    AnalysisResult.PreparingTimeOut
                } else {
                    when (callback) {
                        PodiumCallback.FLARE_IF_NO_FACE_AND_DARK -> AnalysisResult.Flare
                        PodiumCallback.DELETE_IF_NO_FACE -> AnalysisResult.NoFace
                        PodiumCallback.START_CAPTURE -> {
                            // Switching to STARTED starts the action clock; one-shot actions also
                            // keep this frame as a fallback result.
                            setMode(STARTED)
                            if (isOneShot) {
                                savedFrameBitmap = bitmap
                            }
                            AnalysisResult.StartCapture
                        }
                        else -> rule?.hintOutput ?: AnalysisResult.NoAction
                    }
                }
            }
            // The RESET stage is checked on every frame in STARTED and SUCCESS before anything
            // else, so a reset can interrupt a gesture or a finished action.
            STARTED, SUCCESS -> {
                val (resetCallback, rule) = inspectRulesForStage(
                    StageType.RESET,
                    analysisOutputs,
                    updatedCaptureValues
                )
                when {
                    resetCallback == PodiumCallback.FLARE_IF_NO_FACE_AND_DARK -> AnalysisResult.Flare
                    resetCallback == PodiumCallback.DELETE_IF_NO_FACE || resetCallback == PodiumCallback.RESTART -> {
                        logRestartAction(action, rule, analysisOutputs, updatedCaptureValues)
                        AnalysisResult.Restart(rule)
                    }
                    resetCallback == PodiumCallback.RETURN_LAST_FRAME -> {
                        // NoAction is returned when no frame has been saved.
                        savedFrameBitmap?.let { AnalysisResult.OneShotSuccess(it) } ?: AnalysisResult.NoAction
                    }
                    mode == SUCCESS -> {
                        // The Success result waits until the time left is below timeToEndTarget.
                        // For example, with start 0, duration 5000 and target 1000, a frame at
                        // 4200 leaves 800 and gives Success.
                        val isActionEnding = actionStartTime + actionDuration - System.currentTimeMillis() < action.timeToEndTarget
                        if (isActionEnding) {
                            AnalysisResult.Success
                        } else {
                            AnalysisResult.NoAction
                        }
                    }
                    else -> {
                        // For example, with actionStartTime 1000 and duration 5000, the action
                        // times out on frames after 6000.
                        val isActionTimeOut = System.currentTimeMillis() - actionStartTime > actionDuration
                        val (gestureCallback, _) = inspectRulesForStage(
                            StageType.GESTURE,
                            analysisOutputs,
                            updatedCaptureValues
                        )
                        when (gestureCallback) {
                            PodiumCallback.SAVE_LAST_FRAME -> {
                                savedFrameBitmap = bitmap
                                AnalysisResult.NoAction
                            }
                            PodiumCallback.IF_TIME_LIMIT_RETURN_SAVED_FRAME -> {
                                if (isActionTimeOut && savedFrameBitmap != null) {
                                    AnalysisResult.OneShotSuccess(savedFrameBitmap!!)
                                } else {
                                    AnalysisResult.NoAction
                                }
                            }
                            PodiumCallback.GESTURE_SUCCESS -> {
                                // A Scan action succeeds only once its full duration has passed;
                                // other actions succeed as soon as the gesture passes.
                                if (action != OzAction.Scan || isActionTimeOut) {
                                    logGestureSuccess(action, analysisOutputs, updatedCaptureValues)
                                    setMode(SUCCESS)
                                    if (isOneShot) {
                                        AnalysisResult.OneShotSuccess(bitmap)
                                    } else {
                                        AnalysisResult.GestureSuccess
                                    }
                                } else {
                                    AnalysisResult.NoAction
                                }
                            }
                            else -> if (isActionTimeOut) AnalysisResult.ActionTimeOut else AnalysisResult.NoAction
                        }
                    }
                }
            }
        }
        emit(result)
    }

    private fun logRestartAction(
        action: OzAction,
        resetRule: Rule?,
        analysisOutputs: Map<String, AnalysisOutput>,
        captureValues: Map<CaptureValue, Float>) {
        OzLogger.logJournal(
            event = JournalEntry.Event.ACTION_RESTART,
            context = JournalEntry.Context(
                actionType = action.name,
                analysisOutput = getAnalysisOutputForJournal(analysisOutputs, captureValues),
                faceAlignmentMessageKey = resetRule?.message_key
            )
        )
    }

    private fun logGestureSuccess(
        action: OzAction,
        analysisOutputs: Map<String, AnalysisOutput>,
        captureValues: Map<CaptureValue, Float>) {
        OzLogger.logJournal(
            event = JournalEntry.Event.ACTION_FINISH,
            context = JournalEntry.Context(
                actionType = action.name,
                analysisOutput = getAnalysisOutputForJournal(analysisOutputs, captureValues)
            )
        )
    }

    /**
     * A journal entry is written only when the message key changes. A null rule counts as an empty
     * key, so the first call always logs, because the stored key starts as null.
     */
    private fun logFacePositionRecommendation(
        rule: Rule?,
        analysisOutputs: Map<String, AnalysisOutput>,
        captureValues: Map<CaptureValue, Float>) {
        if (lastFacePositionRecommendationKey == (rule?.message_key ?: "")) return
        OzLogger.logJournal(
            event = JournalEntry.Event.ACTION_FACE_POSITION_RECOMMENDATION,
            context = JournalEntry.Context(
                analysisOutput = getAnalysisOutputForJournal(analysisOutputs, captureValues),
                faceAlignmentMessageKey = rule?.message_key
            )
        )
        lastFacePositionRecommendationKey = rule?.message_key ?: ""
    }

    private fun getAnalysisOutputForJournal(analysisOutputs: Map<String, AnalysisOutput>, captureValues: Map<CaptureValue, Float>): Map<String, Any?> {
        // Captured values are keyed by their output name and come after the analyzer entries, so
        // toMap keeps the captured value when a name appears in both, and the last capture wins
        // among captures that share an output.
        val mergedValues = analysisOutputs.entries + captureValues.mapKeys { it.key.output }.entries
        return mergedValues.map {
            // Bounding boxes become RectF, and any other output type is logged as null.
            val converted = when (val value = it.value) {
                is Float -> value
                is AnalysisOutput.FloatOutput -> value.data
                is AnalysisOutput.IntOutput -> value.data
                is AnalysisOutput.BoundingBox -> RectF(
                    value.x1,
                    value.y1,
                    value.x2,
                    value.y2
                )
                else -> null
            }
            it.key to converted
        }.toMap()
    }
    
    /**
     * The early return can only happen in PREPARING, because the other modes leave
     * preparingStartTime at 0. A repeated reset() therefore does not restart the alignment clock,
     * while a repeated STARTED does restart the action clock.
     */
    private fun setMode(value: Mode) {
        if (value == mode && preparingStartTime != 0L) return
        OzLogger.log(OzLivenessSDK.LOG_TAG, "${this::class.java.simpleName}: mode changed to: $value")
        val (prepStartTime, startTime) = when (value) {
            STARTED -> Pair(0L, System.currentTimeMillis())
            // SUCCESS keeps actionStartTime so that the end-of-action check still measures from
            // when the action started.
            SUCCESS -> Pair(0L, actionStartTime)
            PREPARING -> Pair(System.currentTimeMillis(), 0L)
        }
        preparingStartTime = prepStartTime
        actionStartTime = startTime
        mode = value
    }
    
    /**
     * Each capture value gets one key per transformation, all with empty histories. For example, a
     * capture value listing two transformations becomes two keys; existing keys are overwritten
     * and never removed.
     */
    private fun resetCapturedValues() {
        currentCaptureValues
            .flatMap { value -> value.transformation.map { value.copy(transformation = listOf(it)) } }
            .forEach { capturedValues[it] = floatArrayOf() }
    }

    /**
     * This is called from inspectRulesForStage on DELETE_IF_NO_FACE or RESTART. It returns the
     * action to PREPARING with empty histories and no confidence peak.
     */
    fun reset() {
        resetCapturedValues()
        maxConfidenceTs = 0
        lastBestScore = -1f
        setMode(PREPARING)
    }

    internal val inputSize: Size
        get() = podiumAnalyzer.inputSize

    /**
     * Cancelling the scope stops the analysis pipeline; once it has stopped, the saved frame is
     * recycled and dropped.
     */
    fun cancel() {
        scope.cancel()
        // If the job has already completed, invokeOnCompletion runs the handler immediately.
        supervisorJob.invokeOnCompletion {
            savedFrameBitmap?.recycle()
            savedFrameBitmap = null
        }
    }

    /**
     * Each frame gets its own short coroutine; after cancel(), launch no longer starts it, so the
     * frame is dropped.
     */
    fun submitImage(tfImage: TensorImage) = scope.launch {
        input.send(tfImage)
    }

    /**
     * This needs the rules to be loaded, because it reads the lateinit stagesContainer.
     */
    private fun getCurrentStage(stageType: StageType): Stage {
        return when (stageType) {
            StageType.START -> stagesContainer.start
            StageType.GESTURE -> stagesContainer.gesture
            StageType.RESET -> stagesContainer.reset
        }
    }

    /**
     * START is checked in PREPARING, and RESET and then GESTURE are checked in STARTED and
     * SUCCESS.
     */
    enum class StageType {
        START,
        RESET,
        GESTURE
    }

    /**
     * PREPARING waits for alignment, STARTED waits for the gesture, and SUCCESS waits for the end
     * of the action window.
     */
    enum class Mode {
        PREPARING,
        STARTED,
        SUCCESS
    }

    companion object {
        /**
         * This is the analyzer output key that runAnalysis reads to track the confidence peak.
         */
        const val KEY_CONFIDENCE = "confidence"
    }
}
