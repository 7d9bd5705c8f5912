package com.zenmebex.liveness.sdk.customization

import android.graphics.drawable.Drawable
import android.util.Size
import androidx.annotation.RawRes

/**
 * Sealed, so AnimatedIcon and DrawableIcon are the only kinds and a when over Icon needs no else
 * branch. Each passes its own size and orientation up, so _size and _orientation always match
 * them.
 */
sealed class Icon(
    val _size : Size,
    val _orientation: Orientation
) {
    /**
     * Animated [Icon]
     * @property animationRes animation raw resource id.
     * @property orientation defines icon orientation relative to the text
     * @property size defines icon wight and height
     */
    data class AnimatedIcon(
        @RawRes val animationRes: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)
    ) :
        Icon(size, orientation)

    /**
     * Drawable [Icon]
     * @property icon drawable icon
     * @property shadow icon shadow
     * @property orientation defines icon orientation relative to the text
     * @property size defines icon wight and height
     */
    data class DrawableIcon(
        val icon: Drawable,
        val shadow: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)
    ) :
        Icon(size, orientation)
}
