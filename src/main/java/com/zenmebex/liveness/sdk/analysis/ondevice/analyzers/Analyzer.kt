/*
 * Base for on-device TensorFlow Lite analyzers. Each instance starts a background thread at
 * construction. That thread decrypts the model asset and yields an Interpreter, or null on
 * failure, which subclasses wait for in analyzeData.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice.analyzers

import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.logging.OzLogger
import org.tensorflow.lite.Interpreter
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeoutException

abstract class Analyzer<I, O> {

    // Loads the encrypted model in the background; null if loading failed
    protected val interpreterFuture =
        FutureTask<Interpreter?> {
            runCatching {
                NativeLibWrapper.decryptAsset("${modelName()}.enc")
            }.onFailure {
                OzLogger.log(OzLivenessSDK.LOG_TAG,
                    it.message.orEmpty() + "\n" + it.stackTrace.joinToString("\n"))
            }.onSuccess {
                // This runs outside runCatching, so an exception here fails the future and get()
                // throws ExecutionException. It can also run before subclass initializers.
                onInterpreterLoaded(it)
            }.getOrNull()
        }.also { Thread(it).start() }

    abstract fun modelName(): String

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    abstract fun analyzeData(data: I): O

    open fun onInterpreterLoaded(interpreter: Interpreter) {}
}
