package com.zenmebex.liveness.sdk.analysis.ondevice

import android.graphics.Bitmap

/**
 * Cuts the face out of a frame by its landmarks and scales it to the fixed biometry input size.
 */
internal object AlignUtils {
    private const val SIZE = 112

    /**
     * landmarks are [x, y] pairs relative to the frame (0..1). The crop is the landmarks' bounding
     * square, enlarged by half on each side and kept inside the frame.
     */
    fun align(frame: Bitmap, landmarks: Array<DoubleArray>): Bitmap {
        val xs = landmarks.map { it[0] * frame.width }
        val ys = landmarks.map { it[1] * frame.height }
        val side = maxOf(xs.max() - xs.min(), ys.max() - ys.min()) * 2
        val size = side.toInt().coerceIn(1, minOf(frame.width, frame.height))
        val left = ((xs.max() + xs.min()) / 2 - size / 2.0).toInt().coerceIn(0, frame.width - size)
        val top = ((ys.max() + ys.min()) / 2 - size / 2.0).toInt().coerceIn(0, frame.height - size)
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(frame, left, top, size, size), SIZE, SIZE, true)
    }
}
