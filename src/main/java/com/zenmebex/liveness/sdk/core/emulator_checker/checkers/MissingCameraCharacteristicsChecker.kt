/*
 * Treats a camera as emulated when it fails to report any one of eight sensor values read from its
 * CameraCharacteristics.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker.checkers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN
import android.hardware.camera2.CameraCharacteristics.SENSOR_COLOR_TRANSFORM1
import android.hardware.camera2.CameraCharacteristics.SENSOR_COLOR_TRANSFORM2
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE
import android.hardware.camera2.CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL
import android.hardware.camera2.CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY

class MissingCameraCharacteristicsChecker : Checker {

    /**
     * get returns null for a key the camera does not report, so the chain becomes true at the
     * first missing key and stops there. It returns false only when all eight are present. A
     * camera lacking just SENSOR_COLOR_TRANSFORM2, for example, yields true.
     */
    override fun check(characteristics: CameraCharacteristics): Boolean =
        characteristics.get(SENSOR_BLACK_LEVEL_PATTERN) == null ||
                characteristics.get(SENSOR_COLOR_TRANSFORM1) == null ||
                characteristics.get(SENSOR_COLOR_TRANSFORM2) == null ||
                characteristics.get(SENSOR_INFO_EXPOSURE_TIME_RANGE) == null ||
                characteristics.get(SENSOR_INFO_MAX_FRAME_DURATION) == null ||
                characteristics.get(SENSOR_INFO_SENSITIVITY_RANGE) == null ||
                characteristics.get(SENSOR_INFO_WHITE_LEVEL) == null ||
                characteristics.get(SENSOR_MAX_ANALOG_SENSITIVITY) == null
}
