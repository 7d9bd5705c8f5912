/*
 * Reports an emulator when any path in a fixed list exists on the device. The scan stops at the
 * first hit. The camera characteristics passed to check are not used.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker.checkers

import android.hardware.camera2.CameraCharacteristics
import java.io.File

class EmulatorFilesChecker : Checker {

    /**
     * True when any file that only emulators have exists.
     */
    override fun check(characteristics: CameraCharacteristics): Boolean =
        EMULATOR_FILES.any { File(it).exists() }

    private companion object {
        val EMULATOR_FILES = listOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/dev/goldfish_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
        )
    }
}
