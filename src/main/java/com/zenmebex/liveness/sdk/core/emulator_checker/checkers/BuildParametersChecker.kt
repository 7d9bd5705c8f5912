/*
 * Flags an emulator from the device's Build constants alone. The camera characteristics passed in
 * are not read, so the answer is the same on every call in a process.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker.checkers

import android.hardware.camera2.CameraCharacteristics
import android.os.Build

/**
 * && binds tighter than ||, so BRAND and DEVICE must both start with "generic", while any single
 * other match returns true at once. All tests are case-sensitive. For example, a PRODUCT of
 * "sdk_x86" already matches at the plain "sdk" test, so the PRODUCT tests after it never run for
 * that value.
 */
class BuildParametersChecker : Checker {

    /**
     * Looks for build properties typical of emulator images.
     */
    override fun check(characteristics: CameraCharacteristics): Boolean =
        Build.BRAND.startsWith(prefix = "generic") && Build.DEVICE.startsWith(prefix = "generic") ||
                Build.FINGERPRINT.startsWith(prefix = "generic") ||
                Build.FINGERPRINT.startsWith(prefix = "unknown") ||
                Build.FINGERPRINT.endsWith(suffix = "/dev-keys") ||
                Build.HARDWARE.contains(other = "goldfish") ||
                Build.HARDWARE.contains(other = "ranchu") ||
                Build.MODEL.contains(other = "google_sdk") ||
                Build.MODEL.contains(other = "Emulator") ||
                Build.MODEL.contains(other = "Android SDK built for x86") ||
                Build.MANUFACTURER.contains(other = "Genymotion") ||
                Build.PRODUCT.contains(other = "sdk_google") ||
                Build.PRODUCT.contains(other = "google_sdk") ||
                Build.PRODUCT.contains(other = "sdk") ||
                Build.PRODUCT.contains(other = "sdk_x86") ||
                Build.PRODUCT.contains(other = "sdk_gphone64_arm64") ||
                Build.PRODUCT.contains(other = "vbox86p") ||
                Build.PRODUCT.contains(other = "emulator") ||
                Build.PRODUCT.contains(other = "simulator")
}
