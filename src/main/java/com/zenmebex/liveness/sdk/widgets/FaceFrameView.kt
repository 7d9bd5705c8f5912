/*
 * Draws a filled overlay with a see-through face-shaped opening, an outline stroke around it and
 * an optional hint gradient inside it. onSizeChanged derives frameRect from the view size,
 * frameRatio and relativeWidth, then rebuilds the shared path and the stroke scale matrix that
 * onDraw uses. The faceFitted, gradientOrientation and relativeWidth setters change paints or
 * geometry and redraw. flash() swaps the whole overlay for a solid green fill for a short time.
 * Colors and sizes come from the SDK's global config, read while the view is constructed.
 */
package com.zenmebex.liveness.sdk.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.FaceFrameCustomization
import com.zenmebex.liveness.sdk.customization.GeometryType
import com.zenmebex.liveness.sdk.customization.HintAnimation
import com.zenmebex.liveness.sdk.customization.Orientation
import com.zenmebex.liveness.sdk.customization.UICustomization
import com.zenmebex.liveness.sdk.utils.toDp
import kotlin.math.roundToInt

/**
 * Face frame for detector
 */
class FaceFrameView : View {

    /**
     * Recolors the stroke and redraws only on a real change, choosing the aligned or not-aligned
     * color with the configured stroke alpha.
     */
    var faceFitted: Boolean = false
        set(value) {
            if (value != field) {
                strokePaint.color = if (value)
                    frameCustomization.strokeFaceAlignedColor.getColor(context, frameCustomization.strokeAlpha)
                else
                    frameCustomization.strokeFaceNotAlignedColor.getColor(context, frameCustomization.strokeAlpha)

                invalidate()
            }
            field = value
        }

    /**
     * Fetched during construction, so OzLivenessSDK.config must be usable by then.
     */
    private val frameCustomization: FaceFrameCustomization = OzLivenessSDK.config.customization.faceFrameCustomization
    private val hintAnimation: HintAnimation = OzLivenessSDK.config.customization.hintAnimation
    /**
     * Multiplied by the view height in onSizeChanged to give frameH; a 1600 px tall view gives
     * 1200.
     */
    internal var frameRatio = 3f / 4f
    /**
     * Covers the whole view, but is updated only when relativeWidth is non-null.
     */
    private val backgroundRect = RectF()

    /**
     * Face fitted into this frame
     */
    internal var faceRect: RectF? = null

    /**
     * Face fitted into this frame and opening exactly matched
     */
    internal val frameRect = RectF()

    /**
     * One outline is shared by the cut-out, the gradient and the stroke, so all three line up.
     */
    private val framePath = Path()

    /**
     * Enlarges only the stroke path around the frame center, so the outline sits outside the clear
     * opening.
     */
    private var frameStrokeScaleMatrix: Matrix = Matrix()
    /**
     * CLEAR mode erases the background already drawn inside the path, which makes the opening
     * see-through.
     */
    private val transparentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val background = OzLivenessSDK.config.customization.backgroundCustomization
        style = Paint.Style.FILL
        color = background.backgroundColor.getColor(context, background.backgroundAlpha)
    }

    private val flashPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GREEN
    }

    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = frameCustomization.strokeWidth.toDp(context)
        color = frameCustomization.strokeFaceNotAlignedColor.getColor(context, frameCustomization.strokeAlpha)
    }

    /**
     * Every assignment redraws, even when the value is unchanged.
     */
    private var flash = false
        set(value) {
            field = value
            invalidate()
        }

    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
    }

    /**
     * The shader takes its coordinates from frameRect when the value changes, so it fits the frame
     * as it was then. With BOTTOM, a frame bottom of 1100 and a height of 600, the fade runs from
     * 1100 up to 920.
     */
    internal var gradientOrientation: Orientation? = null
        set(value) {
            if (value != field) {
                val colors = intArrayOf(
                    hintAnimation.hintGradientColor.getColor(context, hintAnimation.hintGradientOpacity),
                    Color.TRANSPARENT
                )
                // Clears the previous shader and paint settings before the new shader is set.
                gradientPaint.reset()
                gradientPaint.shader = when (value) {
                    Orientation.BOTTOM -> LinearGradient(
                            0f,
                            frameRect.bottom,
                            0f,
                            frameRect.bottom - frameRect.height() * GRADIENT_RATIO,
                            colors,
                            null,
                            Shader.TileMode.CLAMP
                    )
                    Orientation.LEFT -> LinearGradient(
                            frameRect.left,
                            0f,
                            frameRect.left + frameRect.width() * GRADIENT_RATIO,
                            0f,
                            colors,
                            null,
                            Shader.TileMode.CLAMP
                    )
                    Orientation.RIGHT -> LinearGradient(
                            frameRect.right,
                            0f,
                            frameRect.right - frameRect.width() * GRADIENT_RATIO,
                            0f,
                            colors,
                            null,
                            Shader.TileMode.CLAMP
                    )
                    else -> LinearGradient(
                            0f,
                            frameRect.top,
                            0f,
                            frameRect.top + frameRect.height() * GRADIENT_RATIO,
                            colors,
                            null,
                            Shader.TileMode.CLAMP
                    )
                }
                invalidate()
            }
            field = value
        }

    /**
     * Set and change relative empty face frame width in frame view.
     */
    internal var relativeWidth: Float? = null
        set(value) {
            // Recomputes the geometry using the current size, because the layout size itself has
            // not changed.
            if (value != field) {
                field = value
                onSizeChanged(width, height, width, height)
                invalidate()
            }
        }

    internal var debugVisualization: Boolean = false

    /**
     * The reset is posted to the main looper, so it runs on the UI thread after FLASH_DURATION
     * milliseconds.
     */
    internal fun flash() {
        flash = true
        Handler(Looper.getMainLooper()).postDelayed({
            flash = false
            invalidate()
        }, FLASH_DURATION)
    }

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        setWillNotDraw(false)
        // An offscreen hardware layer keeps the CLEAR erase in onDraw inside this view's own
        // pixels.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Uses a default UICustomization's background color, with no alpha argument, in place of the
     * configured one.
     */
    fun forceLightMode(context: Context) {
        val defaultCustomization = UICustomization()
        backgroundPaint.color = defaultCustomization.backgroundCustomization.backgroundColor.getColor(context)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // While flashing, only the green rectangle is drawn, so the opening, gradient and stroke
        // are hidden.
        if (flash) {
            canvas.drawRect(backgroundRect, flashPaint)
        } else {
            canvas.drawRect(backgroundRect, backgroundPaint)
            canvas.drawPath(framePath, transparentPaint)
            canvas.drawPath(framePath, gradientPaint)
            // The scale applies only to the stroke, and restoreToCount undoes it even if drawing
            // throws.
            val saveCount = canvas.save()
            canvas.concat(frameStrokeScaleMatrix)
            try {
                canvas.drawPath(framePath, strokePaint)
            } finally {
                canvas.restoreToCount(saveCount)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Extra outward growth of the stroke in pixels: 1.5 times the converted padding.
        val strokeAddedSize = frameCustomization.strokePadding.toDp(context) * 1.5f
        // With no relativeWidth, both rectangles keep their previous values.
        if (relativeWidth != null) {
            val frameH = height * frameRatio
            // frameCenterX reduces to width / 2. For a width of 1080 and a frameH of 1200, the
            // margin is 60, and 600 - 60 gives 540.
            val frameLeftMargin = (frameH - width) / 2
            val frameWidth = frameH * (relativeWidth ?: 0f)
            // The frame width is used only if it is under 95% of the view width; otherwise 90% of
            // the width is used. With relativeWidth 0.45 and frameH 1200, the width is 540, below
            // 1026, so the half width frameRectW is 270.
            val croppedFrameWidth = if (frameWidth < (width * 0.95f)) frameWidth else null

            val frameRectW = ((croppedFrameWidth ?: (width * 0.9f)) / 2).roundToInt()
            // The half height follows from the geometry type's ratio.
            val frameRectH = (frameRectW * frameCustomization.geometryType.ratio).roundToInt()
            val frameCenterX = (frameH / 2 - frameLeftMargin).roundToInt()
            val frameCenterY = (height / 2f).roundToInt()

            backgroundRect.set(0f, 0f, w.toFloat(), h.toFloat())
            // Grown by the stroke width on each side, so the clear opening also covers the stroke
            // area.
            frameRect.set(
                    frameCenterX - frameRectW - strokePaint.strokeWidth,
                    frameCenterY - frameRectH - strokePaint.strokeWidth,
                    frameCenterX + frameRectW + strokePaint.strokeWidth,
                    frameCenterY + frameRectH + strokePaint.strokeWidth
            )
        }


        // A zero stroke width scales the stroke path down to a point, so no outline shows.
        if (frameCustomization.strokeWidth == 0f) {
            frameStrokeScaleMatrix.setScale(0f, 0f)
        } else {
            // With a strokeAddedSize of 24 and a 560 px wide frame, x is scaled by about 1.043
            // around the center.
            frameStrokeScaleMatrix.setScale(
                    1 + strokeAddedSize / frameRect.width(),
                    1 + strokeAddedSize / frameRect.height(),
                    frameRect.centerX(), frameRect.centerY()
            )
        }

        framePath.reset()
        // Circle and Oval draw an oval inside frameRect; Square and Rectangle draw a rounded
        // rectangle with the type's radius.
        when (frameCustomization.geometryType) {
            GeometryType.Circle, GeometryType.Oval -> {
                framePath.addOval(frameRect, Path.Direction.CW)
            }
            is GeometryType.Square, is GeometryType.Rectangle -> {
                val radius = frameCustomization.geometryType.radius
                framePath.addRoundRect(frameRect, radius, radius, Path.Direction.CW)
            }
        }
    }

    companion object {
        /**
         * Length of the flash in milliseconds.
         */
        const val FLASH_DURATION = 150L
        const val FRAME_DEFAULT_RELATIVE_WIDTH = 0.45f
        const val FRAME_DEFAULT_ASPECT_RATIO = 1.6f
        /**
         * Fraction of the frame's width or height over which the hint gradient fades to
         * transparent.
         */
        const val GRADIENT_RATIO = 0.3f
    }
}
