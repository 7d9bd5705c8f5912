/*
 * Holds the liveness SDK settings: some are set directly by the caller, others are derived from
 * the A/B flags passed to updateABFlags. That method applies the flags' attempt counts and log
 * level, unpacks podium rules, keeps the flags for the derived getters and stores a JSON copy in
 * preferences, which getABConfigForKey later parses by key. The deprecated token setter turns
 * baseURL plus a token into an API connection, so baseURL has to be assigned first.
 */
package com.zenmebex.liveness.sdk.customization

import android.util.Size
import com.google.gson.JsonParser
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAttemptsSettings
import com.zenmebex.liveness.sdk.core.model.OzLocalizationCode
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.LogLevel
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.logging.OzLogging
import com.zenmebex.liveness.sdk.network.OzConnection
import com.zenmebex.liveness.sdk.podium.utils.PodiumFilesHelper
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import com.zenmebex.liveness.sdk.utils.gson
import kotlin.ReplaceWith

class OzConfig internal constructor(
    private val preferences: PreferencesHelper = PreferencesHelper,
    private val ozLogger: OzLogger = OzLogger,
) {

    var localizationCode: OzLocalizationCode? = null
    @Deprecated(message = "Use method setApiConnection to setup connection", replaceWith = ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK"))
    var baseURL: String? = null
    @Deprecated(message = "Use method setApiConnection to setup connection", replaceWith = ReplaceWith("setApiConnection(connection)", "com.zenmebex.liveness.sdk.core.OzLivenessSDK"))
    var permanentAccessToken: String? = null
        set(value) {
            // Without baseURL this throws before the field changes, so the old token stays.
            val url = baseURL ?: throw OzException("Set baseURL first")
            // A null token creates no connection but is still stored.
            value?.also {
                OzLivenessSDK.setApiConnection(
                    OzConnection.fromServiceToken(
                        url,
                        it
                    )
                )
            }
            field = value
        }
    var useMainCamera: Boolean = false
    var faceAlignmentTimeout: Long? = null
    var shortActionDuration: Int? = null
        get() = (abFlags.shortActionDuration ?: field)?.takeIf { it > 0 }
    var attemptSettings: OzAttemptsSettings? = null
    var livenessErrorCallback: ErrorHandler? = null
    var customization: UICustomization = UICustomization()
    var logging: OzLogging = OzLogging()
        set(value) {
            ozLogger.setLogging(value)
            field = value
        }
    /**
     * Defaults to two upload attempts with a zero timeout.
     */
    var uploadMediaSettings: OzUploadMediaSettings = OzUploadMediaSettings(2, 0L)
    var allowDebugVisualization : Boolean = false
    private var abFlags: ABFlags = ABFlags()
    val resolution: Size?
        get() = abFlags.recordSettings?.resolution?.let {
            if (it.width > it.height) {
                Size(it.width, it.height)
            } else {
                Size(it.height, it.width)
            }
        }
    val sendBestShot: Boolean
        get() = abFlags.sendBestShot ?: false
    val sendOnDeviceFrames: Boolean
        get() = abFlags.sendOnDeviceFrames ?: false
    val saveFailedActionVideo: Boolean
        get() = abFlags.saveFailedActionVideo ?: false
    val disallowMultipleOutputs: Boolean
        get() = abFlags.disallowMultipleOutputs ?: true
    val optimizeSemiPlanar: Boolean
        get() = abFlags.optimizeSemiPlanar ?: true
    val bitrate: Int
        get() = abFlags.recordSettings?.bitrate ?: DEFAULT_BITRATE

    internal fun updateABFlags(abFlags: ABFlags?) {
        // Null flags leave the settings, logger and stored copy unchanged.
        if (abFlags == null) return
        abFlags.attemptsCount?.also { attempts ->
            attemptSettings = OzAttemptsSettings(attempts.single, attempts.common)
        }
        abFlags.logLevel?.also {
            // A level the API mapping does not recognise falls back to ERROR.
            ozLogger.setLogLevel(LogLevel.fromApi(it) ?: LogLevel.ERROR)
        }
        abFlags.podiumRules?.also(PodiumFilesHelper::unzipB64Rules)
        this.abFlags = abFlags
        // The unpacked podium rules are not kept in the stored copy
        preferences.put(KEY_AB_TESTING_CONFIGS to gson.toJson(abFlags.copy(podiumRules = null)))
    }

    internal fun getABConfigForKey(key: String): String? {
        val jsonObject = JsonParser
            .parseString(preferences.getString(KEY_AB_TESTING_CONFIGS)).asJsonObject
        // Returns the value's JSON text, so string values keep their quotes; a missing key yields
        // null.
        return jsonObject.get(key)?.toString()
    }

    private companion object {
        const val KEY_AB_TESTING_CONFIGS = "com.zenmebex.liveness.sdk.KEY_AB_TESTING_CONFIGS"
        const val DEFAULT_BITRATE = 10000000
    }

}
