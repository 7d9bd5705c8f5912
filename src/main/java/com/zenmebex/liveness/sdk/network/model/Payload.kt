/*
 * Gson model of the payload part. Folder metadata is required, while the media tags map and the
 * per-media metadata map default to null. Every field carries a SerializedName, so the JSON uses
 * the colon-separated or snake_case names rather than the Kotlin ones.
 */
package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The "payload" part sent with a new folder and with each media.
 */
@Keep
data class Payload(
    @SerializedName("folder:meta_data")
    val metaData: MetaData,
    @SerializedName("media:tags")
    val mediaTags: Map<String, List<String>>? = null,
    @SerializedName("media:meta_data")
    val mediaMetaData: Map<String, Map<String, String>?>? = null,
) {
    /**
     * useSelfieCamera is held as a string rather than a Boolean, so callers must pass the text
     * form.
     */
    @Keep
    data class MetaData(
        @SerializedName("phone_info")
        val phoneInfo: PhoneInfo,
        @SerializedName("use_selfie_camera")
        val useSelfieCamera: String,
        @SerializedName("event_session_id")
        val eventSessionId: String,
    ) {
        /**
         * Along with the device and SDK strings, this also carries an oauth_token string, so
         * anything that logs this object logs that value too.
         */
        @Keep
        data class PhoneInfo(
            @SerializedName("device_os")
            val deviceOS: String,
            @SerializedName("os_arch")
            val osArch: String,
            @SerializedName("device_name")
            val deviceName: String,
            @SerializedName("device_os_version")
            val deviceOSVersion: String,
            @SerializedName("last_sdk_version")
            val lastSdkVersion: String,
            @SerializedName("device_sdk_os")
            val deviceSdkOS: String,
            @SerializedName("oauth_token")
            val oAuthToken: String,
        )
    }
}
