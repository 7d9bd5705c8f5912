package com.zenmebex.liveness.sdk.customization

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

/**
 * A colour of the SDK's screens. alpha is a percentage from 0 to 100; null keeps the colour's own
 * alpha.
 */
sealed class Color {
    data class ColorRes(@androidx.annotation.ColorRes val resId: Int) : Color()

    @ColorInt
    fun getColor(context: Context, alpha: Int? = null): Int {
        val color = when (this) {
            is ColorRes -> ContextCompat.getColor(context, resId)
        }
        return alpha?.let { ColorUtils.setAlphaComponent(color, it * 255 / 100) } ?: color
    }
}
