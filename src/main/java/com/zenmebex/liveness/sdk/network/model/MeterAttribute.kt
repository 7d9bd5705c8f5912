package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * An unknown type is left null by Gson, and such attributes are skipped.
 */
@Keep
internal data class MeterAttribute(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: Type?,
    @SerializedName("totalUses")
    val totalUses: Int,
    @SerializedName("allowedUses")
    val allowedUses: Int,
) {
    enum class Type {
        @SerializedName("DEVICES")
        DEVICES,
    }
}
