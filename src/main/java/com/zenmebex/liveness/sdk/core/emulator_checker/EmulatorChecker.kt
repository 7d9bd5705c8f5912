/*
 * Runs named emulator checks for one camera; each result is true, false or null.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker

import android.hardware.camera2.CameraCharacteristics
import com.zenmebex.liveness.sdk.logging.OzLogger

interface EmulatorChecker {

    suspend fun check(
        characteristics: CameraCharacteristics,
        ozLogger: OzLogger
    ): Map<String, Boolean?>
}
