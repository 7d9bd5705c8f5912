/*
 * Rebuilds each outgoing request with a User-Agent naming the SDK version and the Android release,
 * then passes it down the chain.
 */
package com.zenmebex.liveness.sdk.network.interceptors

import android.os.Build
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the SDK and the platform in every request.
 */
internal class AddHeadersInterceptor : Interceptor {
    /**
     * header() replaces, not appends, any User-Agent already on the request.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", "OzLivenessSDK/${OzLivenessSDK.version} Android/${Build.VERSION.RELEASE}")
                .build()
        )
}
