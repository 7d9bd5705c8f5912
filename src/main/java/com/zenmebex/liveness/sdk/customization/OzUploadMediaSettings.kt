/*
 * Upload retry settings checked when they are created.
 */
package com.zenmebex.liveness.sdk.customization

data class OzUploadMediaSettings (
    val attemptsCount: Int,
    val attemptsTimeout: Long,
) {
    init {
        // Accepts one to five attempts and a non-negative timeout.
        if (attemptsTimeout < 0 || attemptsCount > 5 || attemptsCount < 1)
            throw IllegalArgumentException()
    }
}
