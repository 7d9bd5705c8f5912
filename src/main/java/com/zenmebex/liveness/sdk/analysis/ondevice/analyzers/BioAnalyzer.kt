/*
 * Scores a pair of bitmaps with one model: both become RGB float tensors, are stacked into a
 * two-entry batch and go to the interpreter. The interpreter writes one float into a one-element
 * array reused across calls.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice.analyzers

import android.graphics.Bitmap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class BioAnalyzer : Analyzer<Pair<Bitmap, Bitmap>, Float>() {
    private val dataPreparer = BiometryDataPreparer()
    private val res = FloatArray(1)

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun analyzeData(data: Pair<Bitmap, Bitmap>): Float {
        // Waits up to five seconds for the model; a failed load gives 0f, while a timeout throws.
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS)
            ?: return 0f
        val inputData = Array(2) {
            Array(data.first.height) {
                Array(data.first.width) {
                    FloatArray(3)
                }
            }
        }
        // single() unwraps the preparer's one-image batch.
        inputData[0] = dataPreparer.prepareData(data.first).single()
        inputData[1] = dataPreparer.prepareData(data.second).single()
        // Inference errors also give 0f.
        return try {
            interpreter.run(inputData, res)
            res.first()
        } catch (e: Exception) {
            0f
        }
    }

    override fun modelName() = "steve_0006.tflite"
}
