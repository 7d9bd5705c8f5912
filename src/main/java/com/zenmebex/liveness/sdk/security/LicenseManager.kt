/*
 * Loads and checks a license when the SDK starts, can then activate it against an online license
 * server, and exposes feature flags taken from it. init tries each license source through
 * validateLicense, file paths before resource ids, keeps the first payload that passes and records
 * the error otherwise. activateOnlineLicenseAsync and the getters require init to have succeeded
 * first. Activation calls the server, turns HTTP and server errors into OzException codes,
 * verifies and decodes the returned token, replaces the payload's features with its claims and
 * schedules meter increments in the background, with preference flags remembering the license id
 * and the device increment.
 */
package com.zenmebex.liveness.sdk.security

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.LicenseException
import com.zenmebex.liveness.sdk.exceptions.NoNetworkException
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.network.api.ApiFactory
import com.zenmebex.liveness.sdk.network.api.OzLicenseAPI
import com.zenmebex.liveness.sdk.network.model.IncrementAttributesRequest
import com.zenmebex.liveness.sdk.network.model.MeterAttribute
import com.zenmebex.liveness.sdk.network.model.OnlineLicenseFeatures
import com.zenmebex.liveness.sdk.network.model.OnlineLicensePayload
import com.zenmebex.liveness.sdk.security.model.License
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import com.zenmebex.liveness.sdk.system.DeviceInfo
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import java.io.File
import java.io.FileNotFoundException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every collaborator except the scope and the config has a default, so callers need to pass only
 * those two.
 */
@Suppress("LongParameterList")
internal class LicenseManager(
    private val coroutineScope: CoroutineScope,
    private val config: OzConfig,
    private val apiFactory: ApiFactory = ApiFactory,
    private val preferences: PreferencesHelper = PreferencesHelper,
    private val deviceInfo: DeviceInfo = DeviceInfo,
    private val nativeLibWrapper: NativeLibWrapper = NativeLibWrapper,
    private val ozLogger: OzLogger = OzLogger,
    private val licensePayloadValidator: LicensePayloadValidator = LicensePayloadValidator(),
) {

    /**
     * Set only when init fails. It is read only while licensePayload is null, where
     * throwIfIsNotInitialized puts its message into the error.
     */
    private var licenseInitializationError: Throwable? = null
    /**
     * Null until init succeeds and cleared at the start of each init. applyOnlineConfigs later
     * replaces its features with values from the online token.
     */
    private var licensePayload: LicensePayload? = null

    private val gson = Gson()
    /**
     * Lazy, so the API client is created only on the first activation or increment call.
     */
    private val licenseApi: OzLicenseAPI by lazy { apiFactory.createLicenseApi() }

    /**
     * Sent with both the activation request and every meter increment request.
     */
    private val accountId = "ACCOUNT_ID_PLACEHOLDER"

    /**
     * Reads one source as text, parses it as a License, Base64-decodes its payload into a
     * LicensePayload, then checks the payload with the validator and the whole license with native
     * code. Any failure comes back as a failed Result holding a LicenseException.
     */
    private fun validateLicense(
        context: Context,
        licenseSource: LicenseSource,
        signature: String?,
    ): Result<LicensePayload> = runCatching {
        val licenseFileContent = when (licenseSource) {
            is LicenseSource.LicenseAssetId -> {
                // Id 0 counts as absent: takeIf yields null and the elvis throws "License not
                // found" without touching resources.
                context.resources
                    .takeIf { licenseSource.id != 0 }
                    ?.openRawResource(licenseSource.id)
                    ?.readBytes()
                    ?.let { String(it) } ?: throw LicenseException("License error. License not found")
            }

            is LicenseSource.LicenseFilePath -> {
                // An empty file counts as not found. A missing file throws FileNotFoundException,
                // which recoverCatching below turns into the same message.
                val bytes = File(licenseSource.path).readBytes().takeIf { it.isNotEmpty() }
                    ?: throw LicenseException("License error. License at ${licenseSource.path} not found")
                String(bytes)
            }
        }
        // Only file sources have a path for messages and for the validator; resource sources give
        // null.
        val licenseFilePath = (licenseSource as? LicenseSource.LicenseFilePath)?.path
        val license = gson.fromJson(licenseFileContent, License::class.java)
        val payloadJson = String(Base64.decode(license.payloadB64, Base64.NO_WRAP))
        val payload = gson.fromJson(payloadJson, LicensePayload::class.java)

        // Runs before the native check, so a validator exception is what the caller sees when both
        // would fail.
        licensePayloadValidator.validate(payload, context, licenseFilePath, signature)

        if (!nativeLibWrapper.isLicenseValid(license)) {
            // A path such as /data/l.json gives " at /data/l.json"; a null path gives an empty
            // string.
            val location = licenseFilePath?.let { " at $it" }.orEmpty()
            throw LicenseException("License error. Cannot parse license$location, invalid format")
        }

        payload
    }.recoverCatching { error ->
        val licenseFilePath = (licenseSource as? LicenseSource.LicenseFilePath)?.path
        // FileNotFoundException becomes the not-found message, and LicenseException passes
        // unchanged. Any other error, such as a JSON or Base64 parse failure, becomes an
        // invalid-format LicenseException with the original message appended.
        throw when (error) {
            is FileNotFoundException -> {
                LicenseException("License error. License at $licenseFilePath not found")
            }

            is LicenseException -> {
                error
            }

            else -> {
                val location = licenseFilePath?.let { " at $it" }.orEmpty()
                val message = "License error. Cannot parse license$location, invalid format (${error.message})"
                LicenseException(message)
            }
        }
    }

    /**
     * Runs in the injected scope. It succeeds with Unit both after a full activation and when the
     * license has no online part. Every failure ends as an OzException after the mapping below and
     * is logged.
     */
    internal fun activateOnlineLicenseAsync(): Deferred<Result<Unit>> = coroutineScope.async {
        runCatching {
            // An offline license returns success here without any network call.
            val onlineLicense = getOnlineLicense() ?: return@runCatching
            // A new license key replaces the stored id and resets the device-increment flag, so
            // this device is counted once for the new license.
            if (preferences.getString("com.zenmebex.liveness.sdk.KEY_DEVICE_LICENSE_ID") != onlineLicense.licenseKey) {
                preferences.put(
                    "com.zenmebex.liveness.sdk.KEY_DEVICE_LICENSE_ID" to onlineLicense.licenseKey,
                    "com.zenmebex.liveness.sdk.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED" to false,
                )
            }
            val response = licenseApi.activate(
                deviceInfo.getLicenseActivationRequest(onlineLicense.productId, onlineLicense.licenseKey, accountId),
            )
            // Every status of 400 or more ends in a throw; lower statuses go on to token handling.
            if (response.code() >= 400) {
                // A missing body throws a bare OzException. A body that is not a JSON object
                // throws from asJsonObject and is wrapped with code 26 by recoverCatching below.
                val errorBody = response.errorBody()
                    ?.string()
                    ?.let { JsonParser.parseString(it).asJsonObject }
                    ?: throw OzException()
                // For 400 the body's code field is checked first, then its message; 401, 403, 404,
                // 409, 429 and 500 all give code 15; any other status gives code 25.
                when (response.code()) {
                    400 -> {
                        // A missing key yields null here, so a body with neither field reaches the
                        // else branch.
                        val errorCode = errorBody["code"]?.asString
                        val errorMessage = errorBody["message"]?.asString
                        when {
                            errorCode == "REVOKED_LICENSE" -> {
                                throw OzException(
                                    18,
                                    "The license is revoked. Please contact us.",
                                )
                            }

                            errorCode == "ACTIVATION_LIMIT_REACHED" -> {
                                throw OzException(
                                    32,
                                    "The concurrent activations limit has been reached. Please try again later. ",
                                )
                            }

                            errorCode == "INVALID_PRODUCT_ID" -> {
                                throw OzException(
                                    17,
                                    "The license is invalid (wrong product ID). Please contact us.",
                                )
                            }

                            errorCode == "METER_ATTRIBUTE_USES_LIMIT_REACHED" -> {
                                throw OzException(
                                    22,
                                    "The license limit has been reached. Please contact us.",
                                )
                            }

                            errorCode == "INVALID_LICENSE_KEY" -> {
                                throw OzException(
                                    19,
                                    "The license key is invalid. Please contact us.",
                                )
                            }

                            // Both messages must match this exact text; other wording falls into
                            // the else branch.
                            errorMessage == "The Key field is required." -> {
                                throw OzException(
                                    14,
                                    "Invalid request to the online license server. Please contact us.",
                                )
                            }

                            errorMessage == "The ProductId field is required." -> {
                                throw OzException(
                                    14,
                                    "Invalid request to the online license server. Please contact us.",
                                )
                            }

                            else -> {
                                throw OzException(
                                    25,
                                    "The response received from the online license server is invalid. " +
                                        "Please contact us.",
                                )
                            }
                        }
                    }

                    401 -> {
                        throw OzException(
                            15,
                            "The system has encountered a temporary error. Please try again later.",
                        )
                    }

                    403 -> {
                        throw OzException(
                            15,
                            "The system has encountered a temporary error. Please try again later.",
                        )
                    }

                    404 -> {
                        throw OzException(
                            15,
                            "The system has encountered a temporary error. Please try again later.",
                        )
                    }

                    429 -> {
                        throw OzException(
                            15,
                            "The system has encountered a temporary error. Please try again later.",
                        )
                    }

                    409 -> {
                        throw OzException(
                            15,
                            "The system has encountered a temporary error. Please try again later.",
                        )
                    }

                    500 -> {
                        throw OzException(
                            15,
                            "The system has encountered a temporary error. Please try again later.",
                        )
                    }

                    else -> {
                        throw OzException(
                            25,
                            "The response received from the online license server is invalid. Please contact us.",
                        )
                    }
                }
            }
            // Any non-OzException thrown while handling the token is reported as code 24.
            try {
                // A null token is passed to verification as an empty string. If that does not
                // throw, the null-safe split below yields null and code 27 is thrown.
                val activationToken = response.body()?.activationToken
                nativeLibWrapper.verifyJWTToken(activationToken ?: "")
                // The token has dot-separated parts and index 1 holds the claims, so "h.c.s" gives
                // "c"; a token without a dot gives code 27.
                val payloadB64 = activationToken
                    ?.split(".")
                    ?.getOrNull(1)
                    ?: throw OzException(
                        27,
                        "The license data is invalid. Please contact us.",
                    )
                val claims = String(Base64.decode(payloadB64, Base64.DEFAULT))
                val licensePayload = gson.fromJson(claims, OnlineLicensePayload::class.java)
                when {
                    // Suspension is checked before expiry, so a license that is both suspended and
                    // expired reports code 21.
                    licensePayload.suspended -> {
                        throw OzException(
                            21,
                            "The license is suspended. Please contact us.",
                        )
                    }

                    // Both times are seconds since the epoch, hence milliseconds divided by 1000.
                    // With iat 900, eat 1000 and a current time of 1500 seconds the license counts
                    // as expired; eat below iat fails no matter what the time is.
                    licensePayload.eat < licensePayload.iat ||
                        licensePayload.eat < System.currentTimeMillis() / 1000 -> {
                        throw OzException(
                            20,
                            "The license has expired. To prolong it, please contact us.",
                        )
                    }
                }

                // lmd is a JSON string holding key/value features. associate keeps the last value
                // for a repeated key, and every key starting with "app_id", such as app_id_1 and
                // app_id_2, adds one allowed bundle.
                val onlineFeatures = gson.fromJson<List<OnlineLicenseFeatures>>(
                    licensePayload.lmd,
                    object : TypeToken<List<OnlineLicenseFeatures>>() {}.type,
                )
                val licenseFeaturesMap = onlineFeatures.associate { it.key to it.value }
                val allowedBundles = onlineFeatures
                    .filter { it.key.startsWith("app_id") }
                    .map { it.value }
                // gson returns null when lma is null, so the list falls back to empty and nothing
                // is incremented.
                val meterAttributes = gson.fromJson<List<MeterAttribute>>(
                    licensePayload.lma,
                    object : TypeToken<List<MeterAttribute>>() {}.type,
                ) ?: emptyList()
                when {
                    // All four feature keys must be present and at least one app id listed, or the
                    // data counts as invalid.
                    !licenseFeaturesMap.containsKey("watermark") ||
                        !licenseFeaturesMap.containsKey("liveness") ||
                        !licenseFeaturesMap.containsKey("on-device-liveness") ||
                        !licenseFeaturesMap.containsKey("version-on-screen") ||
                        allowedBundles.isEmpty() -> {
                        throw OzException(
                            27,
                            "The license data is invalid. Please contact us.",
                        )
                    }

                    // The app's package name must equal one of the listed values exactly.
                    !allowedBundles.contains(deviceInfo.packageName) -> {
                        throw OzException(
                            29,
                            "License error. Bundle ${deviceInfo.packageName} is not in the list allowed by license",
                        )
                    }
                }
                // Runs only after every check has passed. From here on, the feature getters return
                // the online values.
                applyOnlineConfigs(licenseFeaturesMap)
                // Milliseconds, since the value is passed to delay. "3000" waits 3000 ms; "0",
                // "-5" or "abc" fall back to 5000 ms.
                val incrementDelay = onlineFeatures
                    .find { it.key == KEY_METER_ATTRIBUTE_DELAY }
                    ?.value
                    ?.toLongOrNull()
                    ?.takeIf { it > 0 } ?: METER_ATTRIBUTE_DELAY_DEFAULT
                // Attributes without a type are skipped. A limit failure stops the loop, so later
                // attributes are not incremented, while increments already launched keep running.
                meterAttributes
                    .filter { it.type != null }
                    .forEach { attribute ->
                        // the device attribute is incremented only once per license
                        if (attribute.type == MeterAttribute.Type.DEVICES &&
                            preferences.getBoolean("com.zenmebex.liveness.sdk.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED")
                        ) {
                            return@forEach
                        }
                        // totalUses 9 with allowedUses 10 passes; 10 with 10 throws code 22.
                        if (attribute.totalUses + 1 > attribute.allowedUses) {
                            throw OzException(
                                22,
                                "The license limit has been reached. Please contact us.",
                            )
                        }
                        // Returns a launched Job at once; the activation result does not wait for
                        // the increment.
                        incrementMeterAttribute(
                            licensePayload.aid,
                            onlineLicense.productId.orEmpty(),
                            attribute,
                            incrementDelay,
                        )
                    }
            } catch (e: Exception) {
                throw if (e is OzException) {
                    e
                } else {
                    OzException(24, "The license might be compromised. Please contact us.")
                }
            }
        }.recoverCatching { e ->
            throw when (e) {
                is OzException -> {
                    e
                }

                is SocketTimeoutException, is NoNetworkException -> {
                    // Covers failures raised outside the inner try, such as the activation call
                    // timing out or finding no network.
                    OzException(23, "Can\u2019t connect to the Internet. Please check the connection settings.")
                }

                is TimeoutException -> {
                    OzException(
                        16,
                        "The license check can't be performed because of timeout. Please try again later.",
                    )
                }

                else -> {
                    // Any other error is wrapped in code 26 together with the original throwable.
                    OzException(26, e)
                }
            }
        }.onFailure { error ->
            ozLogger.logError(error.message)
        }
    }

    /**
     * Launched in GlobalScope on the IO dispatcher, so it is not cancelled with coroutineScope. It
     * waits delay ms and then posts the increment. runCatching swallows failures, and the device
     * flag is set only on success, so a failed device increment is tried again on the next
     * activation.
     */
    private fun incrementMeterAttribute(
        activationId: String,
        productId: String,
        attribute: MeterAttribute,
        delay: Long,
    ) = GlobalScope.launch(Dispatchers.IO) {
        runCatching {
            delay(delay)
            licenseApi.incrementAttribute(
                attribute.id,
                IncrementAttributesRequest(
                    activationId = activationId,
                    productId = productId,
                    accountId = accountId,
                ),
            )
        }.onSuccess {
            if (attribute.type == MeterAttribute.Type.DEVICES) {
                preferences.putBoolean("com.zenmebex.liveness.sdk.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED", true)
            }
        }
    }

    /**
     * Clears the payload first, so the getters throw until this call succeeds. Every source is
     * validated, not only up to the first success. The first success in sorted order wins, and if
     * none succeeds, all messages are joined with ", ", e.g. "msgA, msgB".
     */
    internal fun init(
        context: Context,
        licenseSources: List<LicenseSource>,
        signature: String?,
    ): LicensePayload = runCatching {
        licensePayload = null
        if (licenseSources.isEmpty()) {
            throw LicenseException("App must have a license")
        }
        val results = licenseSources
            .sortedBy { it is LicenseSource.LicenseAssetId } // sort by priority: firstly we'll check path
            .map { validateLicense(context, it, signature) }
        results
            .firstOrNull { it.isSuccess }
            ?.getOrNull()
            ?: throw LicenseException(
                results.joinToString {
                    ((it.exceptionOrNull() as? LicenseException)?.message
                        ?: it.exceptionOrNull()?.message).toString()
                },
            )
    }.onSuccess { payload ->
        licensePayload = payload
        // Takes the duration from the file payload, which may be null; applyOnlineConfigs can
        // override it after online activation.
        config.shortActionDuration = payload.configs?.shortActionDuration
    }.onFailure { licenseException: Throwable -> licenseInitializationError = licenseException }
        .getOrThrow()

    /**
     * The error message includes the stored init failure when there is one, else a hint to call
     * init.
     */
    @Suppress("ThrowableNotThrown")
    internal fun throwIfIsNotInitialized() {
        if (licensePayload == null) {
            throw LicenseException(
                "License is not initialized (" +
                    (licenseInitializationError?.message ?: "Call 'OzLivenessSDK.init before using SDK") + ')',
            )
        }
    }

    internal val isOnlineLicense: Boolean
        get() {
            throwIfIsNotInitialized()
            // True when the payload's configs carry an online license part.
            return licensePayload?.configs?.onlineLicense != null
        }

    private fun getOnlineLicense(): LicensePayload.OnlineLicense? {
        throwIfIsNotInitialized()
        return licensePayload?.configs?.onlineLicense
    }

    internal val showVersionNumber: Boolean
        get() {
            throwIfIsNotInitialized()
            // Without features, the version is shown, while the watermark and on-device liveness
            // default to off.
            return licensePayload?.features?.showVersionNumber ?: true
        }

    internal val isLogoVisible: Boolean
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.features?.watermark ?: false
        }

    internal val isOnDeviceLivenessEnabled: Boolean
        get() {
            throwIfIsNotInitialized()
            return licensePayload?.features?.onDeviceLiveness ?: false
        }

    private fun applyOnlineConfigs(configsMap: Map<String, String>) {
        // Applied only when the key is present; a value that is not an integer throws code 31.
        configsMap["short_action_duration"]?.run {
            val duration = toIntOrNull() ?: throw OzException(
                31,
                "License error. Cannot parse license, invalid format",
            )
            config.shortActionDuration = duration
        }

        // toBoolean on a String? is true only for "true" in any letter case, so null or other text
        // gives false. copy keeps the other payload fields, and a null payload stays null.
        licensePayload = licensePayload?.copy(
            features = LicensePayload.Features(
                watermark = configsMap["watermark"].toBoolean(),
                liveness = configsMap["liveness"].toBoolean(),
                onDeviceLiveness = configsMap["on-device-liveness"].toBoolean(),
                showVersionNumber = configsMap["version-on-screen"].toBoolean(),
            ),
        )
    }

    companion object {
        /**
         * Online feature key whose value sets the wait before each meter increment.
         */
        private const val KEY_METER_ATTRIBUTE_DELAY = "license_activation_to_meter_attributes_increment_delay"
        private const val METER_ATTRIBUTE_DELAY_DEFAULT = 5000L
    }
}
