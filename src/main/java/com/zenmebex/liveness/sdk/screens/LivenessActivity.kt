/*
 * Runs the liveness flow as an activity that serves as its own view: it reads the actions and the
 * debug flag from its start intent, hands itself to a LivenessPresenter, and reports the outcome
 * through setResult. createStartIntent writes the actions as OzAction ordinals, and the lazy
 * actions property maps them back through OzAction.values(), so both ends rely on the same enum
 * order. onCreate starts the presenter before the preview and the view are set up, onPause stops
 * the run, and onDestroy releases the presenter and the binding.
 */
package com.zenmebex.liveness.sdk.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.OzLivenessSDK.Extra
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon
import com.zenmebex.liveness.sdk.customization.UICustomization
import com.zenmebex.liveness.sdk.databinding.ActivityActionBinding
import com.zenmebex.liveness.sdk.screens.presentation.LivenessMVPContract
import com.zenmebex.liveness.sdk.screens.presentation.LivenessPresenter
import com.zenmebex.liveness.sdk.utils.applyLocale

/**
 * The liveness screen as an activity: the same view as LivenessFragment. It finishes with the
 * OzLivenessResultCode as its result code and the media and error under the keys of
 * OzLivenessSDK.Extra.
 */
class LivenessActivity : AppCompatActivity(), LivenessAndroidView {

    override var presenter: LivenessMVPContract.Presenter? = null
    override var lowLightWasDetected: Boolean = false
    override var currentIcon: Icon? = null
    override var scanAnimator: ViewPropertyAnimator? = null
    override var binding: ActivityActionBinding? = null

    override val hostContext: Context get() = this
    override val hostActivity: Activity get() = this
    /**
     * This is read when the activity object is constructed, so a customization set on the config
     * afterwards does not reach this screen.
     */
    override val customization: UICustomization = OzLivenessSDK.config.customization
    /**
     * It is lazy because an activity has no intent until it is attached. A missing extra gives
     * false.
     */
    override val allowDebugVisualization by lazy { intent.getBooleanExtra(Extra.EXTRA_ALLOW_DEBUG_VISUALIZATION, false) }
    override val localeContext: Context? by lazy { applyLocale(OzLivenessSDK.config.localizationCode) }
    override val actions by lazy {
        // Each stored ordinal indexes OzAction.values(). A missing extra gives an empty list, and
        // an ordinal out of range throws.
        intent.getIntArrayExtra(Extra.EXTRA_ACTIONS)?.map { i -> OzAction.values()[i] }.orEmpty()
    }

    /**
     * The result code goes both into setResult and into the extras. errorMessage and mediaList may
     * be null.
     */
    override fun finish(resultCode: Int, errorMessage: String?, mediaList: Array<OzAbstractMedia>?) {
        setResult(
            resultCode,
            Intent()
                .putExtra(Extra.EXTRA_RESULT_CODE, resultCode)
                .putExtra(Extra.EXTRA_ERROR_MESSAGE, errorMessage)
                .putExtra(Extra.EXTRA_MEDIA_RESULT, mediaList)
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityActionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        presenter = LivenessPresenter.create(this)
        // A back press is routed to shutDown with USER_CLOSED_LIVENESS, and the callback is
        // removed with this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = shutDown(OzLivenessResultCode.USER_CLOSED_LIVENESS)
        })
        // As in the fragment, the presenter starts first: it finds the preview size.
        presenter?.startLiveness(this, actions, lifecycleScope)
        initPreview(binding)
        initView(binding)
        this.binding = binding
    }

    override fun onPause() {
        super.onPause()
        presenter?.stopLiveness()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
        // Clearing these makes the later presenter?. calls no-ops, so nothing reaches a destroyed
        // presenter or view.
        presenter = null
        binding = null
    }

    companion object {
        /**
         * The debug flag is copied from the SDK config when the intent is built, not when the
         * activity starts.
         */
        fun createStartIntent(context: Context, actions: List<OzAction>): Intent =
            Intent(context, LivenessActivity::class.java)
                .putExtra(Extra.EXTRA_ACTIONS, actions.map(OzAction::ordinal).toIntArray())
                .putExtra(Extra.EXTRA_ALLOW_DEBUG_VISUALIZATION, OzLivenessSDK.config.allowDebugVisualization)
    }
}
