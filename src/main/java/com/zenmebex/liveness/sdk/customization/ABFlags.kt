/*
 * Describes, for Gson, the JSON shape of the server's settings. Each snake_case key maps to a
 * camelCase property through @SerializedName, and nested objects decode into the three nested
 * classes. @Keep stops R8 from renaming or removing these classes, which Gson reads by reflection.
 * Every top-level property is nullable with a null default, so a key absent from the JSON leaves
 * its property null.
 */
package com.zenmebex.liveness.sdk.customization

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Settings sent by the server (api/ab-testings-configs) and kept in the preferences. Every field
 * is optional; OzConfig supplies the defaults.
 */
@Keep
internal data class ABFlags(
    @SerializedName("short_action_duration")
    val shortActionDuration: Int? = null,
    @SerializedName("record_settings")
    val recordSettings: RecordSettings? = null,
    @SerializedName("send_best_shot")
    val sendBestShot: Boolean? = null,
    @SerializedName("send_on_device_frames")
    val sendOnDeviceFrames: Boolean? = null,
    @SerializedName("save_failed_action_video")
    val saveFailedActionVideo: Boolean? = null,
    @SerializedName("disallow_multiple_outputs")
    val disallowMultipleOutputs: Boolean? = null,
    @SerializedName("optimize_semi_planar")
    val optimizeSemiPlanar: Boolean? = null,
    @SerializedName("attempts_count")
    val attemptsCount: AttemptsCount? = null,
    @SerializedName("log_level")
    val logLevel: String? = null,
    @SerializedName("podium_rules")
    val podiumRules: String? = null,
) {
    /**
     * Either part of the recording settings may be absent and then stays null.
     */
    @Keep
    data class RecordSettings(
        @SerializedName("resolution")
        val resolution: Resolution? = null,
        @SerializedName("bitrate")
        val bitrate: Int? = null,
    )

    /**
     * Width and height are non-null Ints with no defaults; with no no-arg constructor, Gson builds
     * this class without running one, so a missing key leaves its value 0.
     */
    @Keep
    data class Resolution(
        @SerializedName("width")
        val width: Int,
        @SerializedName("height")
        val height: Int,
    )

    /**
     * single and common line up with OzAttemptsSettings.singleCount and commonCount; either is
     * null when the server sends no value.
     */
    @Keep
    data class AttemptsCount(
        @SerializedName("single")
        val single: Int? = null,
        @SerializedName("common")
        val common: Int? = null,
    )
}
