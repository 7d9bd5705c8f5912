/*
 * JNI-backed helpers that move YUV plane bytes between byte arrays and direct buffers. They copy a
 * strided array plane into an Image plane, extract a cropped, optionally shifted plane into an
 * array, write byte pairs into a buffer and downsample an NV12 array. Before calling
 * NativeLibWrapper, each helper checks the sizes it is about to touch and, where a buffer is
 * involved, that the buffer is direct.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.Rect
import android.media.Image.Plane
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Native helpers report failure by returning false, which becomes a RuntimeException here.
 */
private inline fun checkRun(callback: () -> Boolean) {
    if (!callback()) {
        throw RuntimeException("JNI error")
    }
}

internal fun ByteArray.copyPlaneTo(offset: Int, rowStride: Int, pixelStride: Int, target: Plane, width: Int, height: Int) {
    // The last byte read sits at offset + (height-1)*rowStride + (width-1)*pixelStride, so a 4x2
    // plane at offset 16 with rowStride 8 and pixelStride 2 needs at least 16 + 8 + 6 + 1 = 31
    // bytes.
    if (size < offset + (height - 1) * rowStride + (width - 1) * pixelStride + 1) {
        throw IllegalArgumentException("Invalid source array size")
    }
    if (!target.buffer.isDirect) {
        throw IllegalArgumentException("Non-direct target buffer")
    }
    checkRun {
        NativeLibWrapper.copyPlane(
            this,
            offset,
            rowStride,
            pixelStride,
            target.buffer,
            target.rowStride,
            target.pixelStride,
            width,
            height,
        )
    }
}

internal fun Plane.extractTo(target: ByteArray, offset: Int, stride: Int, shift: Int, crop: Rect) {
    val sourceBuffer = buffer
    if (!sourceBuffer.isDirect) {
        throw IllegalArgumentException("Non-direct source buffer")
    }
    // Crop sides are shifted right by shift, so shift 1 sizes a half-resolution chroma plane; a
    // 640x480 crop with stride 2 needs offset + (320*240 - 1)*2 + 1 bytes.
    if (target.size < offset + (((crop.width() shr shift) * (crop.height() shr shift)) - 1) * stride + 1) {
        throw IllegalArgumentException("Invalid target array size")
    }
    checkRun {
        NativeLibWrapper.extractPlaneCropped(
            sourceBuffer,
            rowStride,
            pixelStride,
            crop.left,
            crop.top,
            crop.right,
            crop.bottom,
            target,
            offset,
            stride,
            shift,
        )
    }
}

internal fun ByteBuffer.putPairsSwapped(array: ByteArray, offset: Int, count: Int) {
    if (array.size < offset + count * 2) {
        throw IllegalArgumentException("Invalid source array size")
    }
    if (!isDirect) {
        throw IllegalArgumentException("Non-direct target buffer")
    }
    // Writing starts at the buffer's current position, which is then advanced by count*2 once the
    // native call succeeds.
    val position = position()
    val capacity = capacity()
    if (capacity < position + count * 2) {
        throw IllegalArgumentException("Invalid target buffer size")
    }
    checkRun {
        NativeLibWrapper.putPairsSwapped(this, position, array, offset, count)
    }
    (this as Buffer).position(position + count * 2)
}

/**
 * The target is sized from width and height shifted right by sample, so sample 2 on 1280x720 needs
 * 320*180*3/2 = 86400 bytes.
 */
internal fun ByteArray.sampleNV12To(target: ByteArray, width: Int, height: Int, sample: Int) {
    if (this.size < width * height * 3 / 2) {
        throw IllegalArgumentException("Invalid source array size")
    }
    if (target.size < (width shr sample) * (height shr sample) * 3 / 2) {
        throw IllegalArgumentException("Invalid target array size")
    }
    checkRun {
        NativeLibWrapper.sampleNV12(target, this, width, height, sample)
    }
}
