/*
 * Runs a multi-output model on a float image and returns one AnalysisOutput per named output.
 * Construction starts two background loads: the interpreter from the base class, and the output
 * descriptions read through PodiumFilesHelper. analyzeData waits for both, resizes the image to
 * the model's input size if needed, runs inference into buffers keyed by output index and converts
 * each buffer by name. analyzeBitmap is the entry for bitmaps, loading them into a FLOAT32
 * TensorImage first. Any failure, including a timeout, gives an empty map.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice.analyzers

import android.graphics.Bitmap
import android.util.Size
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.podium.entity.AnalysisOutput
import com.zenmebex.liveness.sdk.podium.entity.PodiumOutputInfo
import com.zenmebex.liveness.sdk.podium.utils.PodiumFilesHelper
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

internal class PodiumAnalyzer : Analyzer<TensorImage, Map<String, AnalysisOutput>>() {

    /**
     * Held as (width, height). The default is replaced by the loaded model's input shape, which
     * has no initializer: the model can load before this class's initializers run.
     */
    private lateinit var loadedInputSize: Size
    internal val inputSize: Size
        get() = if (::loadedInputSize.isInitialized) loadedInputSize else Size(240, 320)

    private val podiumOutputInfoFuture =
        FutureTask<Map<String, PodiumOutputInfo>> {
            PodiumFilesHelper.getPodiumOutputInfo(CoreInternal.context)
        }.also { Thread(it).start() }

    fun analyzeBitmap(data: Bitmap): Map<String, AnalysisOutput> {
        val inputImageProcessor = ImageProcessor.Builder()
            .add(ResizeOp(inputSize.height, inputSize.width, ResizeOp.ResizeMethod.BILINEAR))
            .build()
        val inputFrameImage = TensorImage(DataType.FLOAT32).apply { load(data) }
        val tensorImage = inputImageProcessor.process(inputFrameImage)
        return analyzeData(tensorImage)
    }

    override fun analyzeData(data: TensorImage): Map<String, AnalysisOutput> =
        runCatching {
            val podiumOutputInfoMap = podiumOutputInfoFuture.get(5, TimeUnit.SECONDS)
                ?: return emptyMap()
            val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS)
                ?: return emptyMap()
            val outputsForInference =
                podiumOutputInfoMap.values.associateBy({ it.index }, PodiumOutputInfo::toPodiumOutput)

            // The resize is skipped only when the image already has the model's input size.
            val preparedData = if (data.height == inputSize.height && data.width == inputSize.width) {
                data
            } else {
                val tensorImage = TensorImage.createFrom(data, data.dataType)
                val imageProcessor = ImageProcessor.Builder()
                    .add(ResizeOp(inputSize.height, inputSize.width, ResizeOp.ResizeMethod.BILINEAR))
                    .build()
                imageProcessor.process(tensorImage)
            }

            // The only input is the image's backing buffer, and the interpreter fills the output
            // buffers in place.
            interpreter.runForMultipleInputsOutputs(
                arrayOf(preparedData.tensorBuffer.buffer),
                outputsForInference
            )
            podiumOutputInfoMap.mapNotNull { (name, outputInfo) ->
                val output = outputsForInference[outputInfo.index]!!
                // Outputs whose conversion returns null are left out of the result.
                val outputData = outputInfo.getAnalysisOutput(output) ?: return@mapNotNull null
                name to outputData
            }.toMap()
        }.getOrElse { emptyMap() }

    override fun modelName() = "podium.tflite"

    override fun onInterpreterLoaded(interpreter: Interpreter) {
        super.onInterpreterLoaded(interpreter)
        val inputDims = interpreter.getInputTensor(0).shape()
        // Indices 1 and 2 are taken as height and width, so a shape [1, 320, 240, 3] gives
        // Size(240, 320).
        loadedInputSize = Size(inputDims[2], inputDims[1])
    }
}
