/*
 * Flags an emulator when the camera reports no SENSOR_ORIENTATION, because get then returns null.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker.checkers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION

class MissingCameraOrientationChecker : Checker {

    override fun check(characteristics: CameraCharacteristics): Boolean =
        characteristics.get(SENSOR_ORIENTATION) == null
}
