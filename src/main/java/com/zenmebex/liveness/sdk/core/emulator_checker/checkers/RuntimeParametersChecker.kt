/*
 * Runs the getprop shell command and reports an emulator when its listing names a known
 * emulator-only property, or gives a known value for a watched property. The output is read in
 * full before scanning. The process is destroyed afterwards, whether reading succeeds or throws.
 */
package com.zenmebex.liveness.sdk.core.emulator_checker.checkers

import android.hardware.camera2.CameraCharacteristics
import java.io.IOException

class RuntimeParametersChecker : Checker {

    // Scans the "[tag]: [value]" lines printed by getprop for emulator markers.
    @Throws(IOException::class)
    override fun check(characteristics: CameraCharacteristics): Boolean =
        Runtime.getRuntime().exec("getprop").let { process ->
            try {
                process
                    .inputStream
                    .bufferedReader()
                    .use { reader ->
                        reader.readLines().any { line ->
                            val args = line.split(":")
                            // A line such as "[ro.build.type]: [userdebug]" splits into the tag
                            // "[ro.build.type]" and the value " [userdebug]". Only the value is
                            // trimmed before comparison, and any text after a second colon is
                            // dropped.
                            if (args.size > 1) {
                                val tag = args[0]
                                val value = args[1]
                                SUSPICIOUS_TAGS.contains(tag) || SUSPICIOUS_VALUES[tag] == value.trim()
                            } else {
                                false
                            }
                        }
                    }
            } finally {
                // Destroying the process also closes its pipes.
                process.destroy()
            }
        }

    companion object {
        private val SUSPICIOUS_TAGS = setOf("[qemu.sf.fake_camera]", "[ro.kernel.qemu.avd_name]")
        private val SUSPICIOUS_VALUES = hashMapOf(
            "[ro.debuggable]" to "[1]",
            "[ro.secure]" to "[0]",
            "[ro.build.characteristics]" to "[emulator]",
            "[ro.product.build.tags]" to "[dev-keys]",
            "[ro.build.type]" to "[userdebug]",
            "[ro.build.user]" to "[android-build]"
        )
    }
}
