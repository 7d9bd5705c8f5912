/*
 * Gson model of an error body with an optional message and numeric code.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class ErrorResponse(
    @SerializedName("error_message")
    val errorMessage: String?,
    @SerializedName("error_code")
    val errorCode: Int?,
)
