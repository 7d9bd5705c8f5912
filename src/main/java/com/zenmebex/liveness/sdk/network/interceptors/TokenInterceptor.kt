package com.zenmebex.liveness.sdk.network.interceptors

import com.zenmebex.liveness.sdk.network.api.ZenmeBexAPI
import com.zenmebex.liveness.sdk.network.model.RefreshTokenRequest
import com.zenmebex.liveness.sdk.network.model.Token
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Sends the access token with every request. On a 401 it refreshes the token once through
 * api/authorize/refresh and repeats the request with the new one; a failed refresh returns the
 * 401 as it was.
 */
internal class TokenInterceptor(
    private val api: ZenmeBexAPI,
    private val token: Token,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request().withToken())
        if (response.code != 401) return response
        val refreshed = runCatching {
            runBlocking { api.refreshToken(token.accessToken, RefreshTokenRequest(token.expireToken)) }
        }.getOrNull() ?: return response
        response.close()
        synchronized(token) {
            token.accessToken = refreshed.accessToken
            token.expireToken = refreshed.expireToken
            token.expireDate = refreshed.expireDate?.toLong()
        }
        return chain.proceed(chain.request().withToken())
    }

    private fun Request.withToken(): Request =
        newBuilder().header("X-Forensic-Access-Token", token.accessToken).build()
}
