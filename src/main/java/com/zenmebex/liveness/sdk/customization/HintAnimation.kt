package com.zenmebex.liveness.sdk.customization

import androidx.annotation.IntRange
import com.zenmebex.liveness.sdk.R

/**
 * You can change symbols of the hint animation.
 *
 * -  To cutomize hint animation, use [HintAnimation] class function argument :
 * -  hintGradientColor - choose color of the hint and highlighted UI
 * -  hintGradientOpacity - choose opacity for the gradient, from 0 to 100
 * -  animationIconSize - choose hint animation size
 * -  hideAnimation - choose whether to hide animation or not
 */
data class HintAnimation(
    var hintGradientColor: Color = Color.ColorRes(R.color.primary_color),

    @IntRange(from = 0, to = 100)
    var hintGradientOpacity: Int? = 100,

    @IntRange(from = 40, to = 160)
    var animationIconSize: Int = 80,

    var hideAnimation: Boolean = false
)
