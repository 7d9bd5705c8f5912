/*
 * Holds mutable styling for a centered hint: text font, color, size, style and alpha, plus
 * background color, opacity and corner radius.
 */
package com.zenmebex.liveness.sdk.customization

import androidx.annotation.FontRes
import androidx.annotation.IntRange
import androidx.annotation.StyleRes
import com.zenmebex.liveness.sdk.R

/**
 * Nullable fields default to null, while textStyle always starts from a style resource;
 * verticalPosition, when set, is annotated to range 0 to 100.
 */
public data class CenterHintCustomization(
    @FontRes
    public var textFont: Int? = null,
    public var textFontStyle: Int? = null,
    public var textColor: Color = Color.ColorRes(R.color.white),
    public var textSize: Int? = null,
    @IntRange(from = 0, to = 100)
    public var verticalPosition: Int? = null,
    @StyleRes
    public var textStyle: Int = R.style.Sdk_Text_Primary,
    public var backgroundColor: Color = Color.ColorRes(R.color.center_hint_background_color),
    public var backgroundOpacity: Int = 56,
    public var backgroundCornerRadius: Int = 14,
    public var textAlpha: Int? = null
)
