/*
 * Wraps a YUV_420_888 Image and, on first access to array or swapUV, packs it into one array of
 * crop-size luma followed by interleaved chroma. swapUV tells whether each chroma pair is V then U
 * (true) or U then V (false). Uncropped, unstrided frames whose chroma planes turn out to share
 * memory are bulk-copied in whichever order they already have; every other frame goes through
 * per-plane native extraction. copyTo splits the packed array back into the three planes of
 * another Image.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.ImageFormat
import android.media.Image
import android.media.Image.Plane
import kotlin.LazyThreadSafetyMode
import kotlin.experimental.inv

/**
 * An NV12 format image
 *
 * @param image must be [ImageFormat.YUV_420_888]
 */
internal class NV12Image(
    val image: Image,
    private val reusable: Reusable = Reusable(),
) {

    /**
     * Computed once on first use without synchronization, so the first read of array or swapUV
     * must not race with another thread.
     */
    private val arraySwapUV: Pair<ByteArray, Boolean> by lazy(LazyThreadSafetyMode.NONE) {
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("Illegal image format: ${image.format}")
        }
        val crop = image.cropRect
        val cropWidth = crop.width()
        val cropHeight = crop.height()
        val sourcePlanes = image.planes
        val ySize = cropWidth * cropHeight
        val nv12Array = reusable.getOutput(ySize * 3 / 2)
        val isCropped = crop.left != 0 || crop.top != 0 || cropWidth != image.width || cropHeight != image.height
        // True only when every plane's rows are exactly crop-width bytes apart and both chroma
        // planes step two bytes per sample, as in packed NV12 or NV21.
        val noStride = sourcePlanes.let { pl ->
            pl[0].let { it.rowStride == cropWidth && it.pixelStride == 1 } &&
                    pl[1].let { it.rowStride == cropWidth && it.pixelStride == 2 } &&
                    pl[2].let { it.rowStride == cropWidth && it.pixelStride == 2 }
        }
        // V plane directly precedes U in memory: already NV21
        if (!isCropped && noStride && sourcePlanes[2].isInterleavedWith(sourcePlanes[1])) {
            // Luma, one V byte, then ySize/2 - 1 bytes read through U's buffer, which begins one
            // byte into the same V,U run; for 640x480 that is 307200 + 1 + 153599 bytes.
            var index = 0
            sourcePlanes[0].buffer[nv12Array, index, ySize]
            index += ySize
            sourcePlanes[2].buffer[nv12Array, index, 1]
            index += 1
            sourcePlanes[1].buffer[nv12Array, index, ySize / 2 - 1]
            return@lazy nv12Array to true
        }
        // U plane directly precedes V in memory: already NV12
        if (!isCropped && noStride && sourcePlanes[1].isInterleavedWith(sourcePlanes[2])) {
            var index = 0
            sourcePlanes[0].buffer[nv12Array, index, ySize]
            index += ySize
            sourcePlanes[1].buffer[nv12Array, index, 1]
            index += 1
            sourcePlanes[2].buffer[nv12Array, index, ySize / 2 - 1]
            return@lazy nv12Array to false
        }
        // Fallback for cropped, strided or separate planes: U lands at odd and V at even chroma
        // offsets, so this layout is also V-first.
        sourcePlanes[0].extractTo(nv12Array, offset = 0, stride = 1, shift = 0, crop = crop)
        sourcePlanes[1].extractTo(nv12Array, offset = ySize + 1, stride = 2, shift = 1, crop = crop)
        sourcePlanes[2].extractTo(nv12Array, offset = ySize, stride = 2, shift = 1, crop = crop)
        nv12Array to true
    }

    /**
     * Checks whether the byte after this plane's first one is the first byte of [another],
     * by flipping it and restoring it afterwards.
     */
    private fun Plane.isInterleavedWith(another: Plane): Boolean {
        val first = buffer.get(1)
        // Bytes that differ cannot share memory, so no write is needed.
        if (first != another.buffer.get(0)) return false
        // inv flips every bit, so the probe value always differs from the original byte.
        val second = first.inv()
        return try {
            buffer.put(1, second)
            (another.buffer.get(0) == second)
        } catch (x: Exception) {
            // A write that throws, such as on a read-only buffer, is treated as not interleaved.
            false
        } finally {
            try {
                // The original byte is put back whether the check passed, failed or threw.
                buffer.put(1, first)
            } catch (x: Exception) {
            }
        }
    }

    val array: ByteArray
        get() = arraySwapUV.first

    val swapUV: Boolean
        get() = arraySwapUV.second

    val width: Int
        get() = image.width

    val height: Int
        get() = image.height

    /**
     * Image timestamps are in nanoseconds; dividing by 1000 gives microseconds.
     */
    val presentationTimeUs: Long
        get() = image.timestamp / 1000

    fun copyTo(target: Image) {
        val imageBytes = array
        val width = width
        val height = height
        imageBytes.copyPlaneTo(
            offset = 0,
            rowStride = width,
            pixelStride = 1,
            target = target.planes[0],
            width = width,
            height = height,
        )
        val uvStart = width * height
        // With V-first data, U for plane 1 starts at uvStart + 1 and V for plane 2 at uvStart;
        // each packed chroma row is width bytes of pairs.
        if (swapUV) {
            imageBytes.copyPlaneTo(
                offset = uvStart + 1,
                rowStride = width,
                pixelStride = 2,
                target = target.planes[1],
                width = width / 2,
                height = height / 2,
            )
            imageBytes.copyPlaneTo(
                offset = uvStart,
                rowStride = width,
                pixelStride = 2,
                target = target.planes[2],
                width = width / 2,
                height = height / 2,
            )
        } else {
            imageBytes.copyPlaneTo(
                offset = uvStart,
                rowStride = width,
                pixelStride = 2,
                target = target.planes[1],
                width = width / 2,
                height = height / 2,
            )
            imageBytes.copyPlaneTo(
                offset = uvStart + 1,
                rowStride = width,
                pixelStride = 2,
                target = target.planes[2],
                width = width / 2,
                height = height / 2,
            )
        }
    }

    /**
     * Returns its last array while the requested size matches, without clearing it, so images
     * sharing one Reusable share the same output array.
     */
    class Reusable {
        private var lastOutput: ByteArray? = null
        fun getOutput(size: Int): ByteArray {
            var output = lastOutput
            if (output == null || output.size != size) {
                output = ByteArray(size)
                lastOutput = output
            }
            return output
        }
    }

}
