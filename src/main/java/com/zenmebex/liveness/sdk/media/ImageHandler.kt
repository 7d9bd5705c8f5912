/*
 * Converts NV12 frames into resized, rotated FLOAT32 TensorImage inputs through a RenderScript
 * YUV-to-RGB intrinsic, reusing its allocations, staging array and bitmap across frames.
 * imageToTensorImage picks a power-of-two downsample and fills the YUV allocation, sampling and
 * swapping chroma when needed. It then converts that allocation into an RGBA bitmap and hands the
 * bitmap to a TensorFlow Lite ImageProcessor. The reused buffers are touched only under the
 * instance lock, which destroy() also takes before freeing them.
 */
package com.zenmebex.liveness.sdk.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size
import com.zenmebex.liveness.sdk.core.CoreInternal
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.Rot90Op
import kotlin.math.max

internal class ImageHandler {

    /**
     * Set once by destroy() under the instance lock; conversions check it under the same lock and
     * return null from then on.
     */
    private var destroyed = false

    /**
     * Byte allocation for one sampled NV12 frame, rebuilt only when the sampled byte count
     * changes.
     */
    private var allocationYuv: Allocation? = null
    private var sampleArray: ByteArray? = null
    /**
     * RGBA allocation written by the intrinsic and the bitmap it is copied into, both sized to the
     * sampled frame.
     */
    private var allocationInput: Pair<Allocation, Bitmap>? = null
    private var allocationOutput: Triple<Allocation, Bitmap, Canvas>? = null

    private var allocationTflite: Pair<Allocation?, ByteArray>? = null

    /**
     * Created on the first imageToTensorImage call, together with the intrinsic; destroy() frees
     * both only if this was set.
     */
    lateinit var renderScript: RenderScript
    lateinit var scriptYuvToRgb: ScriptIntrinsicYuvToRGB

    fun destroy() {
        synchronized(this) {
            if (!destroyed) {
                destroyed = true

                allocationYuv?.destroy()
                allocationYuv = null

                allocationInput?.let {
                    it.first.destroy()
                    it.second.recycle()
                }
                allocationInput = null

                allocationOutput?.let {
                    it.first.destroy()
                    it.second.recycle()
                }
                allocationOutput = null

                allocationTflite?.let {
                    it.first?.destroy()
                }
                allocationTflite = null

                if (this::renderScript.isInitialized) {
                    scriptYuvToRgb.destroy()
                    renderScript.destroy()
                }
            }
        }
    }

    /**
     * Returns null on the call that creates the RenderScript objects and on any call after
     * destroy(), without converting that frame; otherwise the bitmap is resized to the target size
     * and then rotated.
     */
    fun imageToTensorImage(image: NV12Image, targetSize: Size, orientation: Orientation): TensorImage? {
        if (!this::renderScript.isInitialized) {
            renderScript = RenderScript.create(CoreInternal.context.applicationContext)
            scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
            return null
        }
        try {
            // Power-of-two downsampling that keeps the sampled NV12 dimensions divisible
            val sample = image.let { img ->
                val longSide = max(img.width, img.height) / max(targetSize.width, targetSize.height)
                // Exponent of the largest power of two not above longSide. For example, 1280x720
                // into 256x256 gives longSide 5, power 4 and exponent 2; exponents from 2 down to
                // 1 are tried, and since 1280 % 16 and 720 % 8 are both 0, sample is 2. A longSide
                // of 0 gives 32 trailing zeros, fails takeIf and falls back to 0.
                val sampleFromLoop = Integer.numberOfTrailingZeros(Integer.highestOneBit(longSide))
                    .takeIf { it in 0 until 31 }?.let { loopLong ->
                        generateSequence(loopLong) { (it / 2).takeIf { half -> half > 0 } }.firstOrNull { loopSample ->
                            (img.width % (1 shl (loopSample + 2)) == 0) &&
                                    (img.height % (1 shl (loopSample + 1)) == 0)
                        }
                    }
                sampleFromLoop ?: 0
            }
            val sampleSize = Size(image.width shr sample, image.height shr sample)
            // Triggers the lazy NV12 conversion outside the lock
            image.array
            // Holds the same lock as destroy(), so the reused allocations and bitmap cannot be
            // freed or overwritten mid-conversion, up to the resize that copies the bitmap.
            synchronized(this) {
                if (destroyed) {
                    throw DestroyException()
                }
                var allocYuv = allocationYuv
                // Luma bytes plus half as many chroma bytes, e.g. 320x180 gives 57600 + 28800 =
                // 86400.
                val sz = sampleSize.width * sampleSize.height * 3 / 2
                if (allocYuv == null || allocYuv!!.type.x != sz) {
                    allocYuv?.destroy()
                    allocYuv = Allocation.createSized(renderScript, Element.U8(renderScript), sz)
                    allocationYuv = allocYuv
                }
                // The intrinsic reads chroma V first, so a U-first frame is also copied to the
                // sample array (at sample 0 every sample is kept) and its chroma pairs swapped.
                if (sample > 0 || !image.swapUV) {
                    var sampleArr = sampleArray
                    val sampleSz = sampleSize.width * sampleSize.height * 3 / 2
                    if (sampleArr == null || sampleArr.size != sampleSz) {
                        sampleArr = ByteArray(sampleSz)
                        sampleArray = sampleArr
                    }
                    image.array.sampleNV12To(sampleArr, image.width, image.height, sample)
                    if (!image.swapUV) {
                        for (i in sampleSize.width * sampleSize.height until sampleSz step 2) {
                            sampleArr[i] = sampleArr[i + 1].also { sampleArr[i + 1] = sampleArr[i] }
                        }
                    }
                    allocYuv!!.copyFrom(sampleArr)
                } else {
                    // Sample 0 with a V-first frame needs no staging copy, so the converted NV12
                    // array goes in as is.
                    allocYuv!!.copyFrom(image.array)
                }
                var allocInput = allocationInput
                // A size change destroys the old allocation and recycles its bitmap before
                // replacing both.
                if (allocInput == null || allocInput.second.width != sampleSize.width || allocInput.second.height != sampleSize.height) {
                    allocInput?.let {
                        it.first.destroy()
                        it.second.recycle()
                    }
                    val bmp = Bitmap.createBitmap(sampleSize.width, sampleSize.height, Bitmap.Config.ARGB_8888)
                    val alloc = Allocation.createFromBitmap(renderScript, bmp)
                    allocInput = Pair(alloc, bmp)
                    allocationInput = allocInput
                }
                val bitmap: Bitmap = allocInput.let { allocIn ->
                    synchronized(scriptYuvToRgb) {
                        // setInput and forEach run under the intrinsic's own lock so the input
                        // stays paired with this output for the whole conversion.
                        scriptYuvToRgb.setInput(allocYuv)
                        scriptYuvToRgb.forEach(allocIn.first)
                    }
                    // forEach fills the allocation; this copy puts those RGBA pixels into the
                    // bitmap that TensorImage loads.
                    allocIn.first.copyTo(allocIn.second)
                    allocIn.second
                }
                // Rotation runs after the resize, so for a target 256 wide and 192 tall the
                // quarter turn makes the result 192 wide and 256 tall.
                return ImageProcessor.Builder()
                    .add(ResizeOp(targetSize.height, targetSize.width, ResizeOp.ResizeMethod.BILINEAR))
                    .add(
                        when (orientation) {
                            Orientation.R90 -> Rot90Op(-1) // rotate right
                            Orientation.R270 -> Rot90Op(-3) // rotate left
                        }
                    )
                    .build()
                    .process(TensorImage(DataType.FLOAT32).also { it.load(bitmap) })
            }
        } catch (e: DestroyException) {
            // destroy() ran before this call took the lock, so nothing is converted.
            return null
        }
    }

    enum class Orientation(val value: Int, val swap: Boolean) {
        R90(90, true),
        R270(270, true),
    }

    private class DestroyException : Exception()

}
