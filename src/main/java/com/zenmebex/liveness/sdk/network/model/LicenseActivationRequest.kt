/*
 * Request body that Gson serializes for license activation. Its eight optional strings each map to
 * the JSON key named in their @SerializedName and default to null, so callers can set any subset
 * in any order.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class LicenseActivationRequest(
    @SerializedName("os")
    var os: String? = null,
    @SerializedName("osVersion")
    var osVersion: String? = null,
    @SerializedName("fingerprint")
    var fingerprint: String? = null,
    @SerializedName("hostname")
    var hostname: String? = null,
    @SerializedName("userHash")
    var userHash: String? = null,
    @SerializedName("productId")
    var productId: String? = null,
    @SerializedName("key")
    var key: String? = null,
    @SerializedName("accountId")
    var accountId: String? = null,
)
