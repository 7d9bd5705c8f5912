/*
 * Bundles an optional logo bitmap, a tint that defaults to black, and a required Size.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.Bitmap
import android.util.Size
import com.zenmebex.liveness.sdk.R

data class LogoCustomization(

    val logoIcon: Bitmap?,
    val logoTint: Color = Color.ColorRes(R.color.black),
    val size: Size,

    )
