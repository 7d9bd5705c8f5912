/*
 * Runs a block, reporting any Exception to onError and returning null instead of rethrowing.
 */
package com.zenmebex.liveness.sdk.core

interface ErrorHandler {
    fun onError(throwable: Throwable)
}

internal inline fun <T : Any> ErrorHandler.runWithErrorHandler(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        onError(e)
        null
    }
}
