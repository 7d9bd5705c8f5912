/*
 * Keeps the SDK's process-wide application context and a lazily built PodiumAnalyzer. init stores
 * the context once and clears files on a background thread, then loads the native library and
 * preloads on-device analysis.
 */
package com.zenmebex.liveness.sdk.core

import android.annotation.SuppressLint
import android.content.Context
import com.zenmebex.liveness.sdk.analysis.ondevice.OnDeviceAnalyzer
import com.zenmebex.liveness.sdk.analysis.ondevice.analyzers.PodiumAnalyzer
import com.zenmebex.liveness.sdk.system.FileHelper
import java.util.concurrent.Executors

@SuppressLint("StaticFieldLeak")
internal object CoreInternal {
    internal var applicationContext: Context? = null

    /**
     * Throws instead of returning null, so any access before init fails immediately.
     */
    val context: Context
        get() = applicationContext
            ?: throw RuntimeException("SDK is not initialized. Call the OzLivenessSDK.init method first")

    val podiumAnalyzer: PodiumAnalyzer by lazy {
        PodiumAnalyzer()
    }

    fun init(context: Context) {
        // Only the first call stores the context and starts cleanup, but every call reloads the
        // native library and preloads analysis.
        if (applicationContext == null) {
            applicationContext = context.applicationContext
            // First initialization also clears stale files in the background
            Executors.newSingleThreadExecutor().execute {
                FileHelper.clearFiles(context)
            }
        }
        NativeLibWrapper.init()
        OnDeviceAnalyzer.preload()
    }
}
