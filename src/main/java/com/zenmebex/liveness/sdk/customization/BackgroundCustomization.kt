/*
 * Holds a background color and an alpha annotated to range 0 to 100, which defaults to 56.
 */
package com.zenmebex.liveness.sdk.customization

import androidx.annotation.IntRange
import com.zenmebex.liveness.sdk.R

public data class BackgroundCustomization (
    public var backgroundColor: Color = Color.ColorRes(R.color.outside_background_color),
    @IntRange(from = 0, to = 100)
    public var backgroundAlpha: Int = 56
)
