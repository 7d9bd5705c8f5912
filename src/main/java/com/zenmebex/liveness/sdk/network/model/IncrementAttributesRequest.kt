/*
 * Request body of three string ids, serialized by Gson under the names given in each
 * SerializedName annotation.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class IncrementAttributesRequest(
    @SerializedName("activationId")
    val activationId: String,
    @SerializedName("productId")
    val productId: String,
    @SerializedName("accountId")
    val accountId: String,
)
