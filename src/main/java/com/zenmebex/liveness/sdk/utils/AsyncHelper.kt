/*
 * Runs a block on a shared cached thread pool through an AsyncTask, then hands its result to a
 * callback that AsyncTask delivers on the main thread.
 */
package com.zenmebex.liveness.sdk.utils

import android.os.AsyncTask

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val executor: ExecutorService = Executors.newCachedThreadPool()

internal fun <T : Any?> runAsync(
    block: () -> T,
    onComplete: (T) -> Unit
) {
    object : AsyncTask<Unit, Unit, T>() {
        override fun doInBackground(vararg params: Unit): T = block()
        override fun onPostExecute(result: T) = onComplete.invoke(result)
    }.executeOnExecutor(executor)
}
