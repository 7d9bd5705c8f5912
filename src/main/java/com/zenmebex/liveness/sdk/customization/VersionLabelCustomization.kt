package com.zenmebex.liveness.sdk.customization

import androidx.annotation.FontRes
import androidx.annotation.StyleRes
import com.zenmebex.liveness.sdk.R

/**
 * Version label. textSize is in sp; textAlpha is a percentage.
 */
data class VersionLabelCustomization(
    @StyleRes
    var textStyle: Int = R.style.Sdk_Text_Secondary,
    var textColor: Color = Color.ColorRes(R.color.version_text_color),
    var textAlpha: Int? = null,
    @FontRes
    var textFont: Int? = null,
    var textSize: Int? = null,
)
