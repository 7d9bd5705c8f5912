/*
 * Keeps SDK flags and string values in a private SharedPreferences file that is opened lazily from
 * CoreInternal.context, so that context must be set before the first read or write. Every write
 * goes through an editor and is committed asynchronously with apply(). Reads return false or null
 * when a key is absent. The A/B testing flags are stored as one JSON string and parsed back with
 * Gson.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context
import android.content.SharedPreferences
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.customization.ABFlags
import com.zenmebex.liveness.sdk.utils.gson

internal object PreferencesHelper {

    private val preferences: SharedPreferences by lazy {
        CoreInternal.context.getSharedPreferences("com.zenmebex.liveness.sdk", Context.MODE_PRIVATE)
    }

    // flag for disable exynos encoder crashed devices
    const val KEY_DISABLE_EXYNOS_ENCODER = "com.zenmebex.liveness.sdk.KEY_DISABLE_EXYNOS_ENCODER"

    const val KEY_DEVICE_HAS_CAMERA_ERROR_FATAL_DEVICE =
        "com.zenmebex.liveness.sdk.KEY_FATAL_DEVICE"

    const val KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED =
        "com.zenmebex.liveness.sdk.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED"

    const val KEY_DEVICE_UID =
        "com.zenmebex.liveness.sdk.KEY_DEVICE_UID"

    const val KEY_DEVICE_LICENSE_ID =
        "com.zenmebex.liveness.sdk.KEY_DEVICE_LICENSE_ID"

    const val KEY_AB_TESTING_CONFIGS = "com.zenmebex.liveness.sdk.KEY_AB_TESTING_CONFIGS"

    /**
     * All pairs go into one editor and are committed together. A null value removes its key, and
     * String, Long and Boolean values are written by type. A value of any other type matches no
     * branch and is dropped without error.
     */
    fun put(vararg keyValues: Pair<String, Any?>) = preferences.edit().apply {
        for (elem in keyValues) {
            val key = elem.first
            when (val data = elem.second) {
                is String? -> if (data != null) {
                    putString(key, data)
                } else {
                    remove(key)
                }
                is Long -> putLong(key, data)
                is Boolean -> putBoolean(key, data)
            }
        }
    }.apply()

    /**
     * When nothing is stored under the key, getString returns null and Gson's fromJson also
     * returns null, so callers get null rather than an exception.
     */
    fun getAbFlags(): ABFlags? =
        gson.fromJson(getString(KEY_AB_TESTING_CONFIGS), ABFlags::class.java)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().apply {
        putBoolean(key, value)
    }.apply()

    /**
     * A missing key reads as false, so a flag that was never written counts as unset.
     */
    fun getBoolean(key: String) = preferences.getBoolean(key, false)

    fun getString(key: String): String? = preferences.getString(key, null)
}
