/*
 * Packs a bitmap's RGB channels into a [1][height][width][3] byte tensor, dropping alpha.
 */
package com.zenmebex.liveness.sdk.analysis.ondevice.analyzers

import android.graphics.Bitmap
import android.graphics.Color

internal class SpoofingDataPreparer {
    internal fun prepareData(bitmap: Bitmap): Array<Array<Array<ByteArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val result = Array(1) { Array(height) { Array(width) { ByteArray(3) } } }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                // toByte keeps the low eight bits, so channel values above 127 become negative
                // Kotlin bytes; for example, 200 is stored as -56 with the same bit pattern.
                result[0][y][x][0] = Color.red(pixel).toByte()
                result[0][y][x][1] = Color.green(pixel).toByte()
                result[0][y][x][2] = Color.blue(pixel).toByte()
            }
        }
        return result
    }
}
