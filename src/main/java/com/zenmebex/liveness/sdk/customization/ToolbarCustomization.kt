package com.zenmebex.liveness.sdk.customization

import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import com.zenmebex.liveness.sdk.R

/**
 * Top toolbar. titleSize is in sp; the alphas are percentages.
 */
data class ToolbarCustomization(
    @DrawableRes
    var closeButtonIcon: Int? = null,
    var closeButtonColor: Color = Color.ColorRes(R.color.text_color),
    var titleSize: Int? = null,
    @FontRes
    var titleFont: Int? = null,
    var titleColor: Color = Color.ColorRes(R.color.text_color),
    var titleAlpha: Int? = null,
    var titleText: String? = null,
    var isTitleCentered: Boolean = true,
    var backgroundColor: Color = Color.ColorRes(R.color.white),
    var backgroundAlpha: Int? = null,
)
