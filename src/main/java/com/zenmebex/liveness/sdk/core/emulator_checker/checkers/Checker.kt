/*
 * One emulator test on a camera, returning true when an emulator sign is found.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker.checkers

import android.hardware.camera2.CameraCharacteristics
import java.io.IOException

interface Checker {

    @Throws(IOException::class)
    fun check(characteristics: CameraCharacteristics): Boolean
}
