package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

/**
 * Face frame. strokeWidth and strokePadding are in dp; strokeAlpha is a percentage.
 */
data class FaceFrameCustomization(
    var geometryType: GeometryType = GeometryType.Oval,
    var strokeFaceAlignedColor: Color = Color.ColorRes(R.color.primary_color),
    var strokeFaceNotAlignedColor: Color = Color.ColorRes(R.color.white),
    var strokeAlpha: Int? = null,
    var strokeWidth: Float = 4f,
    var strokePadding: Int = 4,
    var visualization: Visualization = Visualization(),
) {
    /**
     * The hint icons shown on the frame.
     */
    data class Visualization(val icons: Icons = Icons())
}
