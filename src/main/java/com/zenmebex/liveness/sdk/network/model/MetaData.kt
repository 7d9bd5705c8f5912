/*
 * Metadata read by Gson with one nullable string. With no @SerializedName, its JSON key is the
 * field name, property.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

@Keep
internal data class MetaData(
    val property: String?,
)
