/*
 * Body holding one nullable string under the JSON name expire_token.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class RefreshTokenRequest(
    @SerializedName("expire_token")
    val expireToken: String?,
)
