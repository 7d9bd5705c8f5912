package com.zenmebex.liveness.sdk

/**
 * Build settings of the SDK (written by hand: this build has no Android Gradle plugin).
 */
object BuildConfig {
    const val IS_FULL_SDK: Boolean = true
}
