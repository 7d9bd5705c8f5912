/*
 * Builds the same [1][height][width][3] float tensor of raw 0–255 RGB values as
 * BiometryDataPreparer, with one getPixel call per pixel and alpha ignored. The method is marked
 * deprecated with an empty message.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice.analyzers

import android.graphics.Bitmap
import android.graphics.Color

internal class CustomFaceDataPreparer {
    @Deprecated("")
    internal fun prepareData(bitmap: Bitmap): Array<Array<Array<FloatArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val result = Array(1) { Array(height) { Array(width) { FloatArray(3) } } }
        for (y in 0 until height) {
            for (x in 0 until width) {
                // A pure red pixel 0xFFFF0000 becomes [255.0, 0.0, 0.0].
                val pixel = bitmap.getPixel(x, y)
                result[0][y][x][0] = Color.red(pixel).toFloat()
                result[0][y][x][1] = Color.green(pixel).toFloat()
                result[0][y][x][2] = Color.blue(pixel).toFloat()
            }
        }
        return result
    }
}
