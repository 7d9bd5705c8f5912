/*
 * Collects device and SDK identity values from android.os.Build, the app context and stored
 * preferences, and packs them into the payload metadata and license activation request models.
 * Nothing is cached here: each property is recomputed on every read, and deviceUID also writes its
 * value back to preferences, so the first read creates the identifier and later reads return the
 * same one until that preference is cleared.
 */
package com.zenmebex.liveness.sdk.system

import android.os.Build

import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.network.model.LicenseActivationRequest
import com.zenmebex.liveness.sdk.network.model.Payload

import java.util.UUID

object DeviceInfo {

    /**
     * deviceUID = random uuid, stored in the preferences
     */
    val deviceUID: String
        get() = (PreferencesHelper.getString("com.zenmebex.liveness.sdk.KEY_DEVICE_UID")
            ?: UUID.randomUUID().toString()).also { PreferencesHelper.put("com.zenmebex.liveness.sdk.KEY_DEVICE_UID" to it) }

    val packageName get() = CoreInternal.context.packageName

    val buildNumber: String get() = Build.DISPLAY

    /**
     * Android API level
     */
    val versionAndroidSdk get() = Build.VERSION.SDK_INT.toString()

    /**
     * Бренд
     */
    val brand get() = Build.BRAND ?: ""

    val device get() = Build.DEVICE ?: ""

    /**
     * модель телефона
     */
    val model get() = Build.MODEL ?: ""

    /**
     * производитель
     */
    val manufacturer get() = Build.MANUFACTURER ?: ""

    /**
     * brand (or manufacturer) + ' ' + model
     */
    val deviceName
        get() = "${brand.takeIf { it.isNotEmpty() && it != "unknown" } ?: manufacturer} ${model.takeIf { it.isNotEmpty() } ?: "unknown"}"

    /**
     * Wraps phoneInfo with the camera choice as the string "true" or "false" and the current event
     * session id.
     */
    fun getFolderPayload(useFrontCamera: Boolean): Payload = Payload(
        metaData = Payload.MetaData(
            phoneInfo = phoneInfo,
            useSelfieCamera = useFrontCamera.toString(),
            eventSessionId = OzLivenessSDK.getEventSessionId()
        )
    )

    /**
     * Fields are filled crosswise from Build: deviceOS gets the manufacturer, osArch the device
     * code name, deviceName the model and oAuthToken the persistent device UID.
     */
    val phoneInfo
        get() = Payload.MetaData.PhoneInfo(
            deviceOS = manufacturer,
            osArch = device,
            deviceName = model,
            deviceOSVersion = buildNumber,
            lastSdkVersion = versionLivenessSdk,
            deviceSdkOS = versionAndroidSdk,
            oAuthToken = deviceUID
        )

    /**
     * hostname uses deviceName, which prefers the brand unless it is empty or "unknown"; for
     * example brand "unknown", manufacturer "X" and an empty model give "X unknown".
     */
    internal fun getLicenseActivationRequest(productId: String?, licenseKey: String?, accountId: String?): LicenseActivationRequest = LicenseActivationRequest(
        os = "android",
        osVersion = Build.VERSION.RELEASE,
        fingerprint = deviceUID + deviceUID,
        hostname = deviceName,
        userHash = deviceUID,
        productId = productId,
        key = licenseKey,
        accountId = accountId
    )

    private val versionLivenessSdk
        get() = OzLivenessSDK.version

}
