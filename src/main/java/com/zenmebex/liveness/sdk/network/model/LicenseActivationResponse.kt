/*
 * Activation reply read by Gson, carrying a token, a message and a code as required strings with
 * no defaults.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class LicenseActivationResponse(
    @SerializedName("activationToken")
    val activationToken: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("code")
    val code: String,
)
