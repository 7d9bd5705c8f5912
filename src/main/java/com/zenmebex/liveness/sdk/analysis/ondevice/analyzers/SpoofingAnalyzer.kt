/*
 * Scores one bitmap with a model: it is scaled to the interpreter's input size and converted to
 * byte RGB, and the first of four output floats is returned. A null bitmap or a failed model load
 * gives 1f.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice.analyzers

import android.graphics.Bitmap
import java.nio.FloatBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class SpoofingAnalyzer : Analyzer<Bitmap?, Float>() {
    private val dataPreparer = SpoofingDataPreparer()

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun analyzeData(data: Bitmap?): Float {
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS)
            ?: return 1f
        // Shape indices 2 and 1 are taken as width and height, and the scaling uses no filtering.
        val width = interpreter.getInputTensor(0).shape()[2]
        val height = interpreter.getInputTensor(0).shape()[1]
        return if (data != null) {
            val result = FloatBuffer.allocate(4)
            val frame = Bitmap.createScaledBitmap(data, width, height, false)
            dataPreparer.prepareData(frame).also { interpreter.run(it, result) }
            result.get(0)
        } else 1f
    }

    override fun modelName() = "alita_4t3_android_v8.tflite"
}
