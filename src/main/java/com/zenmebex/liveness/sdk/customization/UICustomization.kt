package com.zenmebex.liveness.sdk.customization

import androidx.annotation.StyleRes

/**
 * Customize SDK screens.
 *
 * @property toolbarCustomization Top toolbar.
 * @property centerHintCustomization Hint in the center of the screen.
 * @property hintAnimation Hint animation.
 * @property faceFrameCustomization Face frame.
 * @property versionLabelCustomization Version label.
 * @property backgroundCustomization Background.
 * @property hideStatusBar Whether the status bar is hidden.
 * @property dialogStyle Style resource for dialogs.
 * @property antiScamCustomization Anti-scam customization.
 */
data class UICustomization @JvmOverloads constructor(
    val toolbarCustomization: ToolbarCustomization = ToolbarCustomization(),
    val centerHintCustomization: CenterHintCustomization = CenterHintCustomization(),
    val hintAnimation: HintAnimation = HintAnimation(),
    val faceFrameCustomization: FaceFrameCustomization = FaceFrameCustomization(),
    val versionLabelCustomization: VersionLabelCustomization = VersionLabelCustomization(),
    val backgroundCustomization: BackgroundCustomization = BackgroundCustomization(),
    val hideStatusBar: Boolean = true,
    @StyleRes val dialogStyle: Int? = null,
    val antiScamCustomization: AntiScamCustomization? = null,
) {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode, toString and copy
     * ignore it, and a copy starts with null.
     */
    internal var logoCustomization: LogoCustomization? = null
        /**
         * Only members of this class can assign it; other code in the module can only read it.
         */
        private set
}
