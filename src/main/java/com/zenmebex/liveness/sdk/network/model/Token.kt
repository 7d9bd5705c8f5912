package com.zenmebex.liveness.sdk.network.model

/**
 * Mutable, so TokenInterceptor can store a refreshed token for the following requests.
 */
internal data class Token(
    var accessToken: String,
    var expireToken: String? = null,
    var expireDate: Long? = null,
)
