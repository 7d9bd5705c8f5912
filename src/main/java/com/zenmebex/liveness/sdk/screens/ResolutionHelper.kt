/*
 * Chooses camera preview and video sizes, keeping only sizes in an exact 4:3 ratio under a fixed
 * cap and falling back to 640x480. needSwapDimensions reports whether the sensor and display
 * orientations are a quarter turn apart.
 */
package com.zenmebex.liveness.sdk.screens

import android.util.Size
import android.view.Surface
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.system.DeviceInfo
import kotlin.math.abs

object ResolutionHelper {

    internal val targetRatio = Size(4, 3)

    private fun applyRatioToWidth(ratio: Size, width: Int): Size {
        // Uses integer arithmetic, so a width of 1280 gives 1280x960 and a width of 640 gives
        // 640x480.
        return Size(width, width * ratio.height / ratio.width)
    }

    internal fun getOptimalPreviewSize(
        supportedCameraSizes: Array<Size>?,
        screenWidth: Int,
        screenHeight: Int
    ): Size {
        val area = screenWidth * screenHeight
        val maxSize = applyRatioToWidth(targetRatio, 1280)

        return supportedCameraSizes?.asSequence()?.filter {
            // The ratio is checked by cross-multiplying to avoid rounding. 1280x960 passes (1280*3
            // == 960*4), while 1280x720 fails.
            it.width * targetRatio.height == it.height * targetRatio.width &&
                    it.width <= maxSize.width && it.height <= maxSize.height
        }?.minByOrNull {
            // Picks the size whose pixel count is closest to the screen area. For a 1080x2340
            // screen (2,527,200 pixels), 1280x960 beats 640x480.
            abs(area - it.width * it.height)
        } ?: applyRatioToWidth(targetRatio, 640)
    }

    internal fun getOptimalVideoSize(supportedCameraSizes: Array<Size>?, resolution: Size?): Size {
        OzLogger.log(OzLivenessSDK.LOG_TAG, "Device ${DeviceInfo.manufacturer} ${DeviceInfo.model} ${DeviceInfo.buildNumber}")

        OzLogger.log(OzLivenessSDK.LOG_TAG, "Camera resolutions: ")
        if (supportedCameraSizes != null) {
            for (s in supportedCameraSizes) {
                OzLogger.log(OzLivenessSDK.LOG_TAG, "  $s")
            }
        }

        // A configured resolution is accepted only when it appears exactly in the supported list,
        // with no ratio or size check.
        if (resolution != null && supportedCameraSizes != null && supportedCameraSizes.contains(resolution)) {
            OzLogger.log(OzLivenessSDK.LOG_TAG, "Video record resolution by ab configuration $resolution")
            return resolution
        }
        OzLogger.log(OzLivenessSDK.LOG_TAG, "Video record resolution by default algorithm")
        // Caps the size at 960x720 and takes the widest 4:3 size within that cap. The same 640x480
        // fallback applies when the list is null or has no match.
        val maxPixels = applyRatioToWidth(targetRatio, 960)
        return supportedCameraSizes
            ?.filter { it.width * targetRatio.height == it.height * targetRatio.width && it.width <= maxPixels.width && it.height <= maxPixels.height }
            ?.maxByOrNull { it.width } ?: applyRatioToWidth(targetRatio, 640)
    }

    /**
     * Returns true when a portrait display rotation meets a 90 or 270 degree sensor, or a
     * landscape rotation meets a 0 or 180 degree sensor. Any other value yields false.
     */
    internal fun needSwapDimensions(sensorOrientation: Int, displayRotation: Int): Boolean {
        var swappedDimensions = false
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 ->
                if (sensorOrientation == 90 || sensorOrientation == 270) {
                    swappedDimensions = true
                }

            Surface.ROTATION_90, Surface.ROTATION_270 ->
                if (sensorOrientation == 0 || sensorOrientation == 180) {
                    swappedDimensions = true
                }

            else -> {}
        }
        return swappedDimensions
    }
}
