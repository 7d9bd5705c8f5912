/*
 * Gson model of a login reply; accessToken is required, while expireToken and expireDate may be
 * absent.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AuthResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expire_token")
    val expireToken: String?,
    @SerializedName("expire_date")
    val expireDate: Double?,
)
