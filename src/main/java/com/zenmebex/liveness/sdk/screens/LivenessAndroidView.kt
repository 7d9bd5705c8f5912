/*
 * Styles and drives the liveness check screen through default methods that act on a view binding
 * and a UICustomization, so an implementing class only supplies state such as the binding,
 * contexts, presenter and actions. initView applies the customization to the toolbar, center hint,
 * logo, version label, debug log controls and anti-scam banner, and initPreview connects the
 * camera preview surface to the presenter. The presenter then calls the contract methods to update
 * the face frame, hint text and animated icons, run the scan sweep, brighten the screen in low
 * light and end the session. Mutable state shared between these methods lives in the implementer:
 * currentIcon, scanAnimator, lowLightWasDetected and the presenter's isShutDown flag. Most methods
 * that read the binding property use a safe call or return early, so calls made while it is null
 * leave the views untouched.
 */
package com.zenmebex.liveness.sdk.screens

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Size
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat

import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon
import com.zenmebex.liveness.sdk.customization.Orientation
import com.zenmebex.liveness.sdk.customization.UICustomization
import com.zenmebex.liveness.sdk.databinding.ActivityActionBinding
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.screens.presentation.LivenessMVPContract
import com.zenmebex.liveness.sdk.utils.flipHorizontal
import com.zenmebex.liveness.sdk.utils.mapToPreview
import com.zenmebex.liveness.sdk.utils.toDp
import com.zenmebex.liveness.sdk.utils.toPx

/**
 * Every member without a body must be supplied by the implementer; the default bodies below keep
 * no state of their own and read and write only those members.
 */
internal interface LivenessAndroidView : LivenessMVPContract.View {

    /**
     * Nullable so the contract methods can be called before the layout exists or after it is
     * released; each of them then does nothing to the views.
     */
    var binding: ActivityActionBinding?
    val hostContext: Context?
    val localeContext: Context?
    val hostActivity: Activity?
    val customization: UICustomization
    /**
     * The animated icon now shown; showLottieAnimation skips placing and restarting the animation
     * when asked for this same icon, and updateHint resets it to null whenever it hides the
     * animation.
     */
    var currentIcon: Icon?
    val actions: List<OzAction>
    /**
     * A null presenter makes shutDown treat the session as already shut down, and initPreview then
     * neither sets the aspect ratio nor opens the camera.
     */
    var presenter: LivenessMVPContract.Presenter?
    var scanAnimator: ViewPropertyAnimator?

    var lowLightWasDetected: Boolean
    /**
     * Gates the tap on the version label that toggles debug visualization in initViewLog.
     */
    val allowDebugVisualization: Boolean

    /**
     * Last step of shutDown, called on the UI thread with the mapped error text and the media list
     * as an array, or null when no list was given.
     */
    fun finish(
        resultCode: Int,
        errorMessage: String?,
        mediaList: Array<OzAbstractMedia>?
    )

    /**
     * Styles the static parts of the screen once per binding; the center hint's position is
     * applied later through a post, and the anti-scam banner is only made visible later by
     * updateFrameRelativeHeight.
     */
    fun initView(binding: ActivityActionBinding) {
        initToolbar(binding)
        initCenterHint(binding)
        initLicenseLogo(binding)
        initVersionText(binding)
        initViewLog(binding)
        initAntiScam(binding)
    }

    fun initAntiScam(binding: ActivityActionBinding) {
        val antiScamCustomization = customization.antiScamCustomization
        // With no anti-scam customization the banner views keep whatever the layout defines.
        antiScamCustomization ?: return

        // The text appearance is applied first, so the color, font and size set after it override
        // what the appearance provides.
        antiScamCustomization.textStyle?.let {
            TextViewCompat.setTextAppearance(binding.tvAntiscam, it)
        }
        binding.tvAntiscam.text = antiScamCustomization.textMessage
        binding.tvAntiscam.setTextColor(
            antiScamCustomization.textColor.getColor(
                binding.root.context,
                antiScamCustomization.textAlpha
            )
        )
        antiScamCustomization.textFont?.let {
            binding.tvAntiscam.typeface = ResourcesCompat.getFont(binding.root.context, it)
        }
        antiScamCustomization.textSize?.let {
            binding.tvAntiscam.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
        }


        // Rounded background whose corner radius goes through toDp with the view's context and
        // whose fill combines backgroundColor with backgroundOpacity.
        binding.llAntiscam.background = GradientDrawable().apply {
            this.cornerRadius = antiScamCustomization.cornerRadius.toDp(binding.root.context)
            color = ColorStateList.valueOf(
                antiScamCustomization.backgroundColor.getColor(
                    binding.root.context,
                    antiScamCustomization.backgroundOpacity
                )
            )
        }

        // Recolors every layer of the banner's Lottie animation with flashColor, since the key
        // path "**" matches all layers; runCatching drops any exception, so a failure here leaves
        // the default colors and doesn't stop the rest of initialization.
        runCatching {
            binding.lottieAntiscam.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                LottieValueCallback(
                    SimpleColorFilter(
                        antiScamCustomization.flashColor.getColor(binding.root.context)
                    )
                )
            )
        }
    }

    /**
     * previewSize is passed as height then width, so a 1280x720 size gives setAspectRatio(720,
     * 1280).
     */
    fun initPreview(binding: ActivityActionBinding) {
        presenter?.previewSize?.let { previewSize ->
            binding.preview.setAspectRatio(previewSize.height, previewSize.width)
        }

        // Only availability matters here: size changes and frame updates are ignored.
        val listener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Each available surface is handed to the presenter, which opens the camera on it.
                presenter?.openCamera(surface)
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            // Returning true tells TextureView to release the SurfaceTexture itself after this
            // callback.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }
        // The listener is installed before the availability check below, so a surface that appears
        // later still reaches the presenter.
        binding.preview.surfaceTextureListener = listener

        // if the surface is already available, no callback will fire, so call it manually
        binding.preview.takeIf(TextureView::isAvailable)?.surfaceTexture?.let { surface ->
            listener.onSurfaceTextureAvailable(surface, binding.preview.width, binding.preview.height)
        }
    }

    override fun setFaceFitted(value: Boolean) {
        // Writes only on change, so repeated calls with the same value don't reassign faceFitted;
        // with a null binding the comparison is false and the safe-call write does nothing.
        if (!(binding?.frameView?.faceFitted == value)) {
            binding?.frameView?.faceFitted = value
        }
    }

    override fun setOvalRatio(ratio: Float) {
        binding?.frameView?.frameRatio = ratio
    }

    /**
     * Runs at most once per presenter: the flag is checked and set on the calling thread before
     * the UI work is posted, so any later call returns at once even if the first has not yet
     * reached the UI thread.
     */
    override fun shutDown(resultCode: Int, result: List<OzAbstractMedia>?, errorMessage: String?) {
        // A missing presenter counts as already shut down, so nothing is journaled and finish is
        // never called.
        val isShutDown = presenter?.isShutDown ?: true
        if (isShutDown) {
            return
        }
        presenter?.isShutDown = true
        hostActivity?.runOnUiThread {
            // Maps the result code to the user-facing error; codes that carry a detail get the
            // localized prefix followed by errorMessage, e.g. ERROR with "timeout" yields the
            // unknown_error string, a space, then "timeout".
            val error = when (resultCode) {
                OzLivenessResultCode.ERROR -> {
                    "${getLocalizedString(R.string.unknown_error)} $errorMessage"
                }

                OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR -> {
                    getLocalizedString(R.string.number_of_attempts_exhausted)
                }

                OzLivenessResultCode.VIDEO_RECORD_ERROR -> {
                    "${getLocalizedString(R.string.camera_error)} $errorMessage"
                }

                OzLivenessResultCode.DEVICE_HAS_NO_FRONT_CAMERA -> {
                    getLocalizedString(R.string.no_front_camera_error)
                }

                OzLivenessResultCode.DEVICE_HAS_NO_MAIN_CAMERA -> {
                    getLocalizedString(R.string.no_main_camera_error)
                }

                OzLivenessResultCode.DEVICE_CAMERA_CONFIGURATION_NOT_SUPPORTED -> {
                    getLocalizedString(R.string.camera_configuration_not_supported)
                }

                else -> {
                    // Online-license codes pass errorMessage through unchanged. Every other code
                    // not listed, including SUCCESS and USER_CLOSED_LIVENESS, gives a null error,
                    // so nothing is logged and finish gets no message.
                    if (OzLivenessResultCode.isOnlineLicenseResultCode(resultCode)) {
                        errorMessage
                    } else {
                        null
                    }
                }
            }
            // Journals the end of the check with the names of all actions and a fixed status for
            // the listed codes; for any other code the status is errorMessage, or an empty string
            // when it is null.
            OzLogger.logJournal(
                JournalEntry.Event.CHECK_FINISH,
                JournalEntry.Context(
                    mediaType = actions.map { it.name },
                    status = when (resultCode) {
                        OzLivenessResultCode.SUCCESS -> "Success"
                        OzLivenessResultCode.ATTEMPTS_EXHAUSTED_ERROR -> "Attempts exhausted"
                        OzLivenessResultCode.USER_CLOSED_LIVENESS -> "The check was interrupted by user"
                        OzLivenessResultCode.FACE_ALIGNMENT_TIMEOUT -> "Face align timeout"
                        OzLivenessResultCode.FORCE_CLOSED -> "Force closed from application"
                        else -> errorMessage ?: ""
                    }
                )
            )
            // Only a non-null error is written to the log.
            error?.let { OzLogger.log(OzLivenessSDK.LOG_TAG, it) }
            finish(resultCode, error, result?.toTypedArray())
        }
    }

    /**
     * Posted to the root so the frame and banner updates run on the UI thread.
     */
    override fun updateFrameRelativeHeight(relativeHeight: Float) {
        binding?.let { binding ->
            binding.root.post {
                // Frame width is three quarters of the given height fraction, e.g. 0.8 gives 0.6.
                binding.frameView.relativeWidth = 3 * relativeHeight / 4
                // With the front camera, the hint's maximum width is the frame width minus 16
                // converted with toPx.
                if (!OzLivenessSDK.config.useMainCamera) {
                    binding.centerHint.maxWidth =
                        (binding.frameView.frameRect.width() - 16.toPx(binding.root.context)).toInt()
                }
                if (customization.antiScamCustomization != null) {
                    // The banner is placed and its animation started only while it is hidden, so
                    // later calls leave it where it first appeared; its bottom sits 24 (through
                    // toDp) above the frame's top, e.g. frame top 400, offset 60 and banner height
                    // 120 give y 220.
                    if (binding.llAntiscam.isVisible.not()) {
                        binding.llAntiscam.y = binding.frameView.frameRect.top -
                                24.toDp(binding.root.context) -
                                binding.llAntiscam.height
                        binding.llAntiscam.visibility = View.VISIBLE
                        binding.lottieAntiscam.playAnimation()
                    }
                }
            }
        }
    }

    /**
     * Sweeps the center hint down to the bottom of the root and back to the top, flashing the
     * frame at the turn, then restores the hint to its configured position with the intermediate
     * OK text.
     */
    override fun startScan() {
        val binding = binding ?: return
        binding.root.post {
            // The target y puts the hint's bottom edge at the root's bottom, e.g. a 2000 px root
            // and a 100 px hint give 1900.
            val deltaY = binding.root.height - binding.centerHint.measuredHeight.toFloat()
            scanAnimator = binding.centerHint
                .animate()
                .y(deltaY)
                .setDuration(1000)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    binding.frameView.flash()
                    // The return leg is set up on the same animator with a 2000 ms duration; the
                    // accelerate-decelerate interpolator set for the first leg stays in effect,
                    // and its own end action clears scanAnimator.
                    scanAnimator = scanAnimator?.y(0F)?.setDuration(2000)?.withEndAction {
                        scanAnimator = null
                        // After a 200 ms pause on the main thread the hint returns to its
                        // configured vertical position, 45 percent of the height by default.
                        Handler(Looper.getMainLooper()).postDelayed({
                            setCenterHintPosition(
                                binding,
                                customization.centerHintCustomization.verticalPosition ?: 45
                            )
                            binding.centerHint.text =
                                getLocalizedString(R.string.action_hint_OK_intermediate)
                        }, 200)
                    }
                    scanAnimator?.start()
                }
            scanAnimator?.start()
        }
    }

    override fun stopScan() {
        // A cancelled ViewPropertyAnimator skips its end actions, so neither the flash nor the
        // intermediate hint text follows; the hint is moved straight back to its configured
        // position instead.
        scanAnimator?.cancel()
        binding?.let {
            setCenterHintPosition(
                it,
                customization.centerHintCustomization.verticalPosition ?: 45
            )
        }
    }

    /**
     * Maps the analyzer's face box onto root coordinates by scaling the analyzed frame to the
     * root's height and centering it horizontally.
     */
    override fun updateBounds(analyzedSize: Size, boundingBox: RectF) {
        val binding = binding ?: return
        val bounds = Rect()
        // E.g. a 1920 px tall root and a 480x640 analyzed frame give a ratio of 3 and a scaled
        // width of 1440.
        val previewRatio = binding.root.height.toFloat() / analyzedSize.height
        val scaledPreviewWidth = (analyzedSize.width * previewRatio).toInt()

        // With a 1080 px wide root that width overflows, so left is -180 and right 1260; top stays
        // 0 and bottom is the root height.
        bounds.left = (binding.root.width - scaledPreviewWidth) / 2
        bounds.right = bounds.left + scaledPreviewWidth
        bounds.bottom = binding.root.height
        // The mapped box is then mirrored about half the root's width, its horizontal center.
        val finalBoundingBox =
            boundingBox.mapToPreview(source = analyzedSize, bounds = bounds).flipHorizontal(
                binding.root.width / 2
            )

        binding.frameView.faceRect = finalBoundingBox

    }

    /**
     * The dark hint and light-on icon are shown on every call, but brightening runs only for the
     * first detection per screen and only with the front camera.
     */
    override fun lowLightDetected(level: Float) {
        updateHint(
            messageResId = R.string.action_hint_no_face_and_dark,
            icon = customization.faceFrameCustomization.visualization.icons.lightOn
        )
        if (!lowLightWasDetected && !OzLivenessSDK.config.useMainCamera) {
            // Any default night mode other than explicit NO, follow-system included, switches the
            // screen's colors to light ones.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                forceLightMode()
            }
            hostActivity?.let {
                // Ramps window brightness from its current value to full over 250 ms, reassigning
                // the window attributes on each frame, since the reassignment is what applies the
                // new value.
                ValueAnimator.ofFloat(it.window.attributes.screenBrightness, 1f).apply {
                    addUpdateListener { animation ->
                        it.runOnUiThread {
                            it.window.attributes = it.window.attributes.apply {
                                screenBrightness = animation.animatedValue as Float
                            }
                        }
                    }
                    duration = 250
                    interpolator = DecelerateInterpolator()
                }.start()
            }

            OzLogger.logJournal(
                JournalEntry.Event.BRIGHTNESS_CHANGED,
                JournalEntry.Context(
                    isAutomatically = true,
                    screenBrightness = level
                )
            )

            // Set last, so the ramp, light mode and journal entry happen only once even if low
            // light keeps being reported.
            lowLightWasDetected = true
        }
    }

    /**
     * Text comes from localeContext only; with none it becomes empty, and the center hint's text
     * watcher then hides the hint.
     */
    override fun updateHint(messageResId: Int, icon: Icon?) {
        binding?.centerHint?.run {
            text = localeContext?.getText(messageResId)
        }
        (icon as? Icon.AnimatedIcon)?.let {
            if (!customization.hintAnimation.hideAnimation) {
                showLottieAnimation(it)
            } else {
                currentIcon = null
                binding?.frameView?.gradientOrientation = null
                binding?.lottieView?.isVisible = false
                binding?.lottieView?.cancelAnimation()
            }
        } ?: run {
            currentIcon = null
            binding?.frameView?.gradientOrientation = null
            binding?.lottieView?.isVisible = false
            binding?.lottieView?.cancelAnimation()
        }
    }

    override fun updateLogText(log: String) {
        binding?.logText?.text = log
    }

    /**
     * Dismissing the dialog by any means, the OK button included, restarts the current action.
     */
    override fun showActionTimeoutDialog() {
        AlertDialog.Builder(hostContext)
            .setTitle(getLocalizedString(R.string.alert_dialog_fail_action_title))
            .setMessage(getLocalizedString(R.string.action_repeat))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener {
                presenter?.restartCurrentAction()
            }
            .show()
    }

    /**
     * Recolors the frame, logo, toolbar and version label from a context whose configuration
     * forces the light UI mode; colors come from a freshly built UICustomization, not the
     * customization property, so its defaults apply.
     */
    private fun forceLightMode() {
        val context = hostContext ?: return
        val customization = UICustomization()
        val lightModeContext = context.applicationContext.createConfigurationContext(
            Configuration(context.resources.configuration).apply {
                uiMode = Configuration.UI_MODE_NIGHT_NO
            }
        )
        binding?.frameView?.forceLightMode(lightModeContext)
        binding?.logo?.imageTintList = ColorStateList.valueOf(
            customization.logoCustomization?.logoTint?.getColor(lightModeContext) ?: ContextCompat.getColor(
                lightModeContext,
                R.color.version_text_color
            )
        )
        binding?.tvTitle?.setTextColor(customization.toolbarCustomization.titleColor.getColor(lightModeContext))
        binding?.ibClose?.imageTintList = ColorStateList.valueOf(
            customization.toolbarCustomization.closeButtonColor.getColor(lightModeContext)
        )
        binding?.versionText?.setTextColor(customization.versionLabelCustomization.textColor.getColor(lightModeContext))
        // Toolbar and status bar both get the white color resource, read through the host
        // context's resources.
        binding?.toolbar?.setBackgroundColor(context.resources.getColor(R.color.white))
        binding?.statusBar?.setBackgroundColor(context.resources.getColor(R.color.white))
    }

    /**
     * Sets the hint's top at a percentage of the root's height, falling back to the window's decor
     * view height and then 0 while the root is unmeasured; e.g. 45 percent of 2000 is y 900.
     * Returns whether the post was queued.
     */
    private fun setCenterHintPosition(binding: ActivityActionBinding, percent: Int): Boolean {
        return binding.root.post {
            binding.centerHint.y = percent / 100F * (binding.root.height.takeIf { it > 0 }
                ?: hostActivity?.window?.decorView?.height
                ?: 0)
        }
    }

    /**
     * Prefers the locale context and falls back to the host context; the result is null only when
     * both are missing.
     */
    private fun getLocalizedString(stringRes: Int): String? {
        return localeContext?.getString(stringRes)
            ?: hostContext?.getString(stringRes)
    }

    private fun initCenterHint(binding: ActivityActionBinding) {
        val centerHintCustomization = customization.centerHintCustomization

        TextViewCompat.setTextAppearance(binding.centerHint, centerHintCustomization.textStyle)
        // Keeps the hint hidden whenever its text is empty, so clearing the text is enough to
        // remove it from view.
        binding.centerHint.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                binding.centerHint.visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        })
        binding.centerHint.setTextColor(
            centerHintCustomization.textColor.getColor(
                binding.root.context,
                centerHintCustomization.textAlpha
            )
        )
        binding.centerHint.background = GradientDrawable().apply {
            this.cornerRadius =
                centerHintCustomization.backgroundCornerRadius.toDp(binding.root.context)
            this.color = ColorStateList.valueOf(
                centerHintCustomization.backgroundColor.getColor(
                    binding.root.context,
                    centerHintCustomization.backgroundOpacity
                )
            )
        }
        centerHintCustomization.textFont?.let {
            binding.centerHint.typeface = ResourcesCompat.getFont(binding.root.context, it)
        }
        centerHintCustomization.textSize?.let {
            binding.centerHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
        }

        // Positioned through a post like every other placement of the hint, with 45 percent as the
        // default.
        setCenterHintPosition(
            binding,
            customization.centerHintCustomization.verticalPosition ?: 45
        )
    }

    /**
     * The logo is shown only when the license allows it; otherwise its visibility stays as the
     * layout defines. Its tint falls back to the version label's text color.
     */
    private fun initLicenseLogo(binding: ActivityActionBinding) {
        if (OzLivenessSDK.licenseManager.isLogoVisible) {
            binding.logo.isVisible = true
            binding.logo.setImageBitmap(logoBitmap)
            binding.logo.imageTintList = ColorStateList.valueOf(
                customization.logoCustomization?.logoTint?.getColor(binding.root.context)
                    ?: customization.versionLabelCustomization.textColor.getColor(
                        binding.root.context
                    )
            )
        }
    }

    private fun initToolbar(binding: ActivityActionBinding) {
        val toolbarCustomization = customization.toolbarCustomization

        binding.ibClose.setOnClickListener {
            // Journaled as "The check was interrupted by user".
            shutDown(OzLivenessResultCode.USER_CLOSED_LIVENESS)
        }
        (toolbarCustomization.closeButtonIcon)?.let {
            binding.ibClose.setImageResource(it)
        }
        binding.ibClose.imageTintList = ColorStateList.valueOf(
            toolbarCustomization.closeButtonColor.getColor(binding.root.context)
        )
        toolbarCustomization.titleSize?.let {
            binding.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
        }
        toolbarCustomization.titleFont?.let {
            binding.tvTitle.typeface = ResourcesCompat.getFont(binding.root.context, it)
        }
        binding.tvTitle.setTextColor(
            toolbarCustomization.titleColor.getColor(
                binding.root.context,
                toolbarCustomization.titleAlpha
            )
        )
        binding.tvTitle.text = toolbarCustomization.titleText
        // Without centering, the CENTER_IN_PARENT rule is dropped so the title's other layout
        // rules place it; the cast expects RelativeLayout layout params.
        if (!toolbarCustomization.isTitleCentered) {
            binding.tvTitle.layoutParams =
                (binding.tvTitle.layoutParams as RelativeLayout.LayoutParams).also {
                    it.removeRule(RelativeLayout.CENTER_IN_PARENT)
                }
        }
        // One color, from backgroundColor and backgroundAlpha, fills both the status bar and the
        // toolbar.
        toolbarCustomization.backgroundColor
            .getColor(binding.root.context, toolbarCustomization.backgroundAlpha)
            .also { color ->
                binding.statusBar.setBackgroundColor(color)
                binding.toolbar.setBackgroundColor(color)
            }
    }

    private fun initVersionText(binding: ActivityActionBinding) {
        val versionLabelCustomization = customization.versionLabelCustomization

        TextViewCompat.setTextAppearance(binding.versionText, versionLabelCustomization.textStyle)
        // Visibility follows the license, while the version text is set either way.
        binding.versionText.isVisible = OzLivenessSDK.licenseManager.showVersionNumber
        binding.versionText.text = OzLivenessSDK.version
        binding.versionText.setTextColor(
            versionLabelCustomization.textColor.getColor(
                binding.root.context,
                versionLabelCustomization.textAlpha
            )
        )
        versionLabelCustomization.textFont?.let {
            binding.versionText.typeface = ResourcesCompat.getFont(binding.root.context, it)
        }
        versionLabelCustomization.textSize?.let {
            binding.versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
        }
    }

    /**
     * The log button opens LogActivity, and the version label doubles as the debug toggle.
     */
    private fun initViewLog(binding: ActivityActionBinding) {
        binding.viewLog.setOnClickListener {
            hostActivity?.startActivity(Intent(hostActivity, LogActivity::class.java))
        }
        binding.versionText.setOnClickListener {
            if (allowDebugVisualization) {
                // Each permitted tap flips debug drawing on the frame, and the log text and log
                // button follow the same flag, with a toast and a log line reporting the new
                // state.
                binding.frameView.debugVisualization = !binding.frameView.debugVisualization
                binding.logText.isVisible = binding.frameView.debugVisualization
                binding.viewLog.isVisible = binding.frameView.debugVisualization
                Toast.makeText(
                    hostContext,
                    "Debug Visualization ${binding.frameView.debugVisualization}",
                    Toast.LENGTH_SHORT
                ).show()
                OzLogger.log(OzLivenessSDK.LOG_TAG, "Debug Visualization ${binding.frameView.debugVisualization}")
            }
        }
    }

    /**
     * Shows an animated hint icon at the edge of the face frame named by the icon's orientation;
     * nothing happens without a host context or a frame rectangle.
     */
    private fun showLottieAnimation(icon: Icon.AnimatedIcon) {
        val context = hostContext ?: return
        // For the icon already showing, returning here keeps its animation from restarting on
        // every hint update.
        if (icon == currentIcon) {
            return
        }
        binding?.frameView?.gradientOrientation = icon.orientation
        binding?.lottieView?.isVisible = true
        // Icon size is in dp, scaled by density, e.g. 48 at density 2.75 gives 132 px for both
        // width and height.
        val scale = context.resources.displayMetrics.density
        binding?.lottieView?.layoutParams?.height =
            (customization.hintAnimation.animationIconSize * scale).toInt()
        binding?.lottieView?.layoutParams?.width =
            (customization.hintAnimation.animationIconSize * scale).toInt()
        binding?.lottieView?.let { lottieView ->
            binding?.frameView?.frameRect?.let {
                with(lottieView.layoutParams as RelativeLayout.LayoutParams) {
                    val xCoord: Float
                    val yCoord: Float
                    // Each orientation centers the icon along one edge inside the frame, e.g. TOP
                    // with centerX 540 and a 132 px icon puts its left at 474 and its top on the
                    // frame's top.
                    when (icon._orientation) {
                        Orientation.TOP -> {
                            xCoord = it.centerX() - this.width / 2f
                            yCoord = it.top
                        }

                        Orientation.BOTTOM -> {
                            xCoord = it.centerX() - this.width / 2f
                            // height here is the layout params' height, so the icon's bottom rests
                            // on the frame's bottom.
                            yCoord = it.bottom - height
                        }

                        Orientation.LEFT -> {
                            xCoord = it.left
                            yCoord = it.centerY() - this.height / 2f
                        }

                        Orientation.RIGHT -> {
                            xCoord = it.right - this.width
                            yCoord = it.centerY() - this.height / 2f
                        }
                    }
                    // Offsets are applied as start and top margins, truncated to whole pixels.
                    this.marginStart = xCoord.toInt()
                    this.topMargin = yCoord.toInt()
                    lottieView.layoutParams = this
                }
                // repeatMode RESTART makes any repeat begin from the first frame; currentIcon is
                // recorded only once the icon is placed and started.
                lottieView.setAnimation(icon.animationRes)
                lottieView.repeatMode = LottieDrawable.RESTART
                lottieView.playAnimation()
                currentIcon = icon
            }
        }
    }

    companion object {
        private const val LOGO =
            "iVBORw0KGgoAAAANSUhEUgAAAOcAAAAgCAYAAADpGW8sAAAAAXNSR0IArs4c6QAAAARzQklUCAgICHwIZIgAAA1PSURBVHic7V1LetrIFv5P4W4Ek+au4CoruPQKWhlgFZrEWUHwCkJWELyCkBUYryD2BKR4EHkF7awgeAWXTGzor9G5gypshKok8fDrtv/v8wCQSqdKdarO4z9lQkl4nteo1Wr/SRJqEKGpvk3GRDRm5qswDMdl23oqkFJ6gPhj23am0+vPcRxPdiHTC+4PrVbQrFTwBkjGYRiePLY8RdjL+9HzvEa1Wn9HxAcAecwA0fIVAswAQPD94BLgmIg/Px9FpR6ArZWzWq39BNDfXp4X3Bf299sHQuCL+iTg++3fo2jUfVyp8iFsP0gZdKrV+g8i9AHyihoiQpOIuoD4IWXw0fO8xm5Ffbogon9MX58rhEBKEYno/WPJUhYZ5fQ8r+H77S8Ajomw6aTrOU7tz1YraG4n3gtesBswP78FNKWc2oz9RkQH2zdNrhD49s9Q0CR+bAleUIiUq8XMPx9LkLJI+ZzVan1wF+yxg5l/EtEEwL/zriNCQwh88zzv1XMJmIThkIqvesFzQ5KgJwR7RPSb/qr3qAKVwO3O6fvtLhHe5Fx7BeBwOr3+VxSNGmE4dMNwSEnCbwG+sN1EhEa1WjvepdAveMG6OD8fXs5mNy6QvAaSV1E0evIBPAJuzdkfdh+TT8Jw1MlrSMqgAyBHCZPXYRg+KfNPynYMUCpa+7JzvuCpYA8AHKfeBayKeVGkmAAQhsOBlIEL4KP5CvoI4FY5F3nTtSVeluyZ5VellC4RpVyBm5ub77s0+Vef8fff9PP8fHhZcI9HRLz4vOtxbbWC5t4eL8zJrdpfbWvb9taB6f0B671Dk/y2d0TqocEYVv8xebVOx8u2JWXQg1WRy4IvwnBUmOax4SF2Ts/zGo5Tf8+MA7s/zzHAgzKJcSnbAyyNLzO+R9Gou7/fPiCij+ZnZK0WnZBfyJVZmJlxCWAwm12f5E08KaULUMpiShJ8FoIvAfHR1j7AY4AGZQgcUgYdZn6TF6hkxkTn2U+n0+nZapuL97D4PJ/jrGjRAu7GCWAPIDfn+dbxklJ6zPS+ONDKMTOdEiVnYRiO93Q01aJMfLLuisTMfSL6ZP5VdPAMHPFdQU0qfALQoFyVJw8gT8p2bz6nt/mTht6lPhE8KduN1e/z4PvtPhHe6/vNT1FK3necWrfVCnJkEh0A3sq9DWZyifL6TS6AXrVa77ZawWtT+0qhal8AeJQ/gFALAB0AdOA49SOszDNtHd5uBpUKv16V2/Zs/YSi5+vxqv9r+dlqMaV3BeIvWvGI4AH0FoAnhGCrgEmC0zJNLmM2uxnYfmMujgT/v8D3232snSsmt1LBn9p/XwP5ijmdTm8nvpTtwXoJeJUSW0cmRUgp128iNFSfZWYeOk7ttAwBZtdotYJmtVr/se2z1Rwov2iuQuQJ8NdfN2sHcOI4njDju+XnralyzwEq8m1WADU2fMKMs5xxOt5lfnhhZilXwjhZrlTEnU9MkXe1E+KTMmE3AV8s/uz5RTpeZpXt77cPVl2O5faYcXbXLq5SvzJv7MNLKV0h8M22uCj57/qTHS+V89b+ad4cuO3D6jzQJjL2iLhh2bKvNg1UEPElQJlgz3KHp9PrvuM4hcrPLPpEsASOaOfRXynb39a5fj6nD8smWasVNImQMeuZcUaUdKMo7Sa0WkFTCAxW+1ip8BfP834v+w507rk/nV73F/d4ntf45Ze6q/olbcG6ozAcpkxAk0zabDwG8LqMPFAK0wvDYcaS0ovXyhiRW63WOtAcZWXerfYR32eza880Jqp/wmNGN0k2nxfM4tTiI18A3Isic8ZB+/ydJBET1Q4drJqyzPwzScizmfC//lrzNM1wDAB7zGia7WHeIvpF1ntbraB5fl48FIOcO4hSBh2bYuoXdQ+5qvVMmUoFBwBuB1sIk0/NJ1Fkjnifnw8vPc/zqtV6nO4rudpPKvTRbS9dj7H+jkztZBQzLVNtvJS0h/KLpVsUh8hTIgCIolHf99tYVVDtBy+U02A58MDWppZpoP82gjbdDfOtOJX49evoFLhzAy1864HNd9f9SrUh0oN//6hUklK+SKsVNHUwJQO1SyQHT411pEyZNJGDmX9Opze51Q9xHE+IEsM1XMpfIaJuceQxY85emRQzLRNlZGLOfpeVB6dF7yaKRv2siUtugem8oVldDsww9BdnZVKJ5WAz082wVqU8JjzPa1Qq/MVu96PzFPObzMZQuXW1X0YYhnHWByW3jO9pMh2XYQq2MHNhsG86vTZcs94Ey0fW/EwSatp+I6L3vh/cSzWJ53kNk5VmXjSLkSSczVsSmr7f/lS2Yks8NAF4PheFE1VH6Wyr5JE2Ie4Jq86+/U859MmSYmRNYqJiJbi7Nhsdz4uml4cwyEWFOT69qKSCLWW412VBhIwMQiyUMzEuOEToS9n+4fvB+80DVFn8+mvNMM58sekm8NdfN7FJt4io6zi1P32//alo4d3TA2RaDXNJ7flg15YXKmarBNYCaGacRZHdFNsFtiE1mIJr61AWk4QvhUjff4+1osdSBhtxnsv4ndsiDMOxlMERjEEsclWdseirIv9iskQR7haF1HM2DizFcTzZ3293iBYF3ql2XSJ0KxV0pWyPmXFqOqRAMJOlQ+RuWjDNbOpocZmOCp+bWUM6yLAj2/++YGeQlIEQ2RTAbnLDu9h9U7hX32+BMBz2mPlD3jU6p9p3nPp/n1qR/9evo9Mk4bf5857cpUMKjpetAaGoY2aYt/p82Gx3LYj1WTovZFzJVTQSnacWAHoIqN34nwtVPZK8UjnYQvSq1fq3p6agqhqGT0q4kB1mcXtIgcjLCQmBtYuuHaeec495IfA8r8EsrAGgctHIp4Bt0k827CKXu7t8sJ5gDxqMC8NwrCKmySsAh8rXN4MIzWq1vlau+r4Rx/EkDEcdpaQ4zFPURQ20lNLdOz8fXkoZXMHoY9I7KWVvTf/C6hPagiOOU+sDZvONmT9H0Wjj3NVDgpkmqzljKaVX3u/MBm7uC0nCb+83sLZ7LOcyNZH9AGq+peYuEZpSBp2iKPYyTP7+rumm2vK7zcVq4kJv1dLUhI+eUEJwTjLfbGqaoIM5xkCSyhdllVwlfm38Q7546iekpZG1DGz+t+V+g3Lu4giUbBsmBs5zgtqNhoPp9LppokEyr2f1qSqaDP64TxP569fRaRQNmxaT/Q8BKLJ6DufRkzI4LhLS99sp1n+mFUoyC4C2ra1+5nR6s4OzjB4OJhdhUf1RBF16lYpSM/PPXRSom9ogwpun5JttCsXl5oy1tq6vHobheFXJidDQLK17RlZ+gFwB3G63eSmKjuPU/pRSvlt9ofv77QMp29/sZWK3u2Zqgnie1xACVt8gSchK/3qqUH7xKhGaXG1RFIAyJhgR7ZCeuLo6k+s4des7e2xIKUtnC4TYTbpJpWcy+Lh+lZCa32XzsPO5MMp/e8CX4jsGnv0cIXIBGjhOHb4fTIh4UjJ1cGVKgWg/0zaog709/q3dbueyUZ7mSQjcA2h10fkoZcCmwmIppctMn0y75mx2s0vlNFWkdHy/3SDiD7ZxVL6d8wagDsCHDzXezKLvOPU3UgaD+RyfbQFBFUzEewM/fG05w3A48P2ga8g2HEsZ/AEkR/njVH+/KOJe1I9K2Y6ZqR9FQ2sQq1LhbpYXwBep0/dms+tOloCdhXZYC1crTci2cGBz69w6zFRitSJIKdc6qeG+EYZhbEme96rVelfK4BR64jBzE8hWL6jfdps6CsNw7PvtD1myuSpQVpMIl/pURTCz/rcby6wndvFAkdolQkenUkFHbwiXK5FnF4BlnvBGQcQkQUcIjg2c8w4gOr4fXK4wuVxdPNIEgEoFBCwzn1QBtZQB1EkHd2Os7z2AYZNixmlKOeM4nugKiUHBSXyFYMb3JKHOA6RAHmzClEUYDntStl3DqQUNLE2mnOr+w/uIpEbRqC9lu2leGBdV+HmyiQchH5igNwQPOacX3IEvNvXVz8+Hl61W4FkUdEFfbK58d/dkzvN102O8eu8Srmazm0GG+B7H8SSKhgcADrfg3R7NZtfGurV/CnQlw9E69+jxPlwnBbAuwnDUYeYPm7zb/Im3W9iZa4V3XmwbSDw/H14ScdNUeF6ExQ66acG3CkolXhzHE2tVShgOB7PZjatepD3pm24UR+oQr2HvoYI5ZYj0jwVVkqXYLQXKcAXgaDa7cddVzE2ULIpGff1uP2OF2G55ygWAQ9NZr9ucOpB3790GgbMyfdTz7zAMRzsJJGrigwckr8vIoE9IOJnPVUmdZja9LskMAvQciKJhc+Gm5f6XMd3JPoC+Dgzo7Vwly1XilicAxqsV/iVwiC05msw8OT8fbbw7Jwn6QtwVfJvKfLaFHugOoAgJSUKNpcqLeD4Xk3UsjCTht8sk7cWRFutCv9sugK6OKrrM1Fwi2o+BZDydTi/zJvtsdjNwnHpqR51OyxXBz2Y3g2q1liL3L9+rF6oBYBq7BZK4SMZFu45Tv/08n1Mpt0GbxzGwOIkvaSzmPzNrPxgwnZCQd++y/ADGprjJ/wAkmDc3p2FJdQAAAABJRU5ErkJggg=="

        /**
         * Decoded from the Base64 constant on first use and then shared by every implementer,
         * since it lives in the companion object.
         */
        private val logoBitmap: Bitmap by lazy {
            val imageBytes = Base64.decode(LOGO, Base64.DEFAULT)
            return@lazy BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }
    }
}
