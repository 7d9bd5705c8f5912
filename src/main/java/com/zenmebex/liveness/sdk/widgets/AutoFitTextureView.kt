package com.zenmebex.liveness.sdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.TextureView
import android.view.View
import com.zenmebex.liveness.sdk.logging.OzLogger

/**
 * Keeps its measured size at the set aspect ratio, then scales itself to fill the parent's height.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratio: Size = Size(3, 4)

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }

        // A zero width or height is ignored and the previous ratio stays, but layout is still
        // requested.
        val newRatio = Size(width, height).takeIf { it.width > 0 && it.height > 0 }
        newRatio?.let {
            ratio = it
        }

        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Scales uniformly so the view's height matches its parent's. A 1440 px view in a 1920 px
        // parent gets 1.333, and the width overflows the same way. Without a View parent the scale
        // is 1.
        val factor = (parent as? View)?.let {
            it.height.toFloat() / (bottom - top).toFloat()
        } ?: 1f

        if (scaleX != factor || scaleY != factor) {
            OzLogger.log(TAG, "  preview scale - $factor")
            scaleX = factor
            scaleY = factor
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Fits the ratio inside the spec and truncates. For 3:4 in 1080x1920 this gives 1080x1440.
        // The pair holds the height first.
        val (measuredHeight, measuredWidth) = if (ratio.height * width < ratio.width * height) {
            (ratio.height * width / ratio.width) to width
        } else {
            height to ratio.width * height / ratio.height
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    companion object {
        private const val TAG = "OzLivenessSDK"
    }
}
