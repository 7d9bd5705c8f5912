package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Gson leaves a missing list null, so callers must not rely on the default alone.
 */
@Keep
internal data class FoldersResponse(
    @SerializedName("media")
    val media: List<Media> = emptyList(),
)
