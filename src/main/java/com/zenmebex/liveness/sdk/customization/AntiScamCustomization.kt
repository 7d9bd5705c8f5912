package com.zenmebex.liveness.sdk.customization

import androidx.annotation.FontRes
import androidx.annotation.StyleRes
import com.zenmebex.liveness.sdk.R

/**
 * Only textMessage is read-only, so changing it needs copy(). The nullable fields start as null,
 * while textAlpha and backgroundOpacity start at 100.
 */
public data class AntiScamCustomization(
    // Message to be displayed on anti-scam screen
    public val textMessage: String? = null,
    // The font of anti-scam screen
    @FontRes
    public var textFont: Int? = null,
    public var textSize: Int? = null,
    public var textColor: Color = Color.ColorRes(R.color.text_color),
    public var textAlpha: Int? = 100,
    // Any style that is applied when the anti-scam screen is displayed
    // Note that you must specify the R.style.*** to use the style
    @StyleRes
    public var textStyle: Int? = null,
    public var backgroundColor: Color = Color.ColorRes(R.color.color_surface),
    public var backgroundOpacity: Int = 100,
    public var cornerRadius: Int = 20,
    public var flashColor: Color = Color.ColorRes(R.color.flash_color),
)
