/*
 * Writes one line before a request goes on and one after its response returns, both through
 * OzLogger.log, so nothing appears unless the level is DEBUG.
 */
package com.zenmebex.liveness.sdk.network.interceptors

import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.logging.OzLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method and URL and the status it got.
 */
internal class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        OzLogger.log(OzLivenessSDK.LOG_TAG, "--> ${request.method} ${request.url}")
        // If proceed throws, the exception propagates and no response line is written.
        val response = chain.proceed(request)
        OzLogger.log(OzLivenessSDK.LOG_TAG, "<-- ${response.code} ${request.url}")
        return response
    }
}
