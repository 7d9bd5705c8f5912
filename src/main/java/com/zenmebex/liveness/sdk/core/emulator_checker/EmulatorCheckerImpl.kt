/*
 * Runs each registered emulator check against one camera's characteristics and collects the
 * results in a map keyed by check name. A check that returns normally stores true or false under
 * its key. The check table is built lazily once in the companion, so every instance and call
 * reuses the same checker objects.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker

import android.hardware.camera2.CameraCharacteristics
import com.zenmebex.liveness.sdk.core.emulator_checker.checkers.BuildParametersChecker
import com.zenmebex.liveness.sdk.core.emulator_checker.checkers.Checker
import com.zenmebex.liveness.sdk.core.emulator_checker.checkers.EmulatorFilesChecker
import com.zenmebex.liveness.sdk.core.emulator_checker.checkers.MissingCameraCharacteristicsChecker
import com.zenmebex.liveness.sdk.core.emulator_checker.checkers.MissingCameraOrientationChecker
import com.zenmebex.liveness.sdk.core.emulator_checker.checkers.RuntimeParametersChecker
import com.zenmebex.liveness.sdk.logging.OzLogger

class EmulatorCheckerImpl : EmulatorChecker {

    // A checker that throws is logged and reported as null.
    override suspend fun check(
        characteristics: CameraCharacteristics,
        ozLogger: OzLogger
    ): Map<String, Boolean?> =
        checks.mapValues {
            // Inside runCatching the receiver is the Checker, so this one-argument check resolves
            // to that checker and not back to the two-argument method around it.
            it.value.runCatching { check(characteristics) }
                .onFailure { error ->
                    ozLogger.logError("Emulator checker ${it.key}: thrown error ${error.message}")
                }
                .getOrNull()
        }

    companion object {
        private const val BUILD_SETTINGS = "build_settings"
        private const val MISSING_ORIENTATION = "missing_orientation"
        private const val MISSING_CHARACTERISTICS = "missing_characteristics"
        private const val RUNTIME_PARAMETERS = "runtime_parameters"
        private const val EMULATOR_FILES = "emulator_files"

        /**
         * mapOf keeps insertion order and mapValues keeps it too, so results come back in the
         * order listed here.
         */
        private val checks: Map<String, Checker> by lazy {
            mapOf(
                BUILD_SETTINGS to BuildParametersChecker(),
                MISSING_ORIENTATION to MissingCameraOrientationChecker(),
                MISSING_CHARACTERISTICS to MissingCameraCharacteristicsChecker(),
                RUNTIME_PARAMETERS to RuntimeParametersChecker(),
                EMULATOR_FILES to EmulatorFilesChecker(),
            )
        }
    }
}
