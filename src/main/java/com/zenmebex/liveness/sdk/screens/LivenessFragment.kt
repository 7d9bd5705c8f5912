/*
 * Runs a liveness check screen and leaves the actual work to a presenter. The presenter is created
 * in onCreate, started once the view exists, stopped on every pause, and released in onDestroy.
 * The requested actions reach the fragment as an array of enum ordinals in its arguments and are
 * decoded lazily. Results leave through finish as a fragment result keyed by Extra.REQUEST_CODE,
 * after which the fragment removes itself. The binding is held only between onViewCreated and
 * onDestroyView.
 */
package com.zenmebex.liveness.sdk.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.core.CoreInternal
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.OzLivenessSDK.Extra
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon
import com.zenmebex.liveness.sdk.customization.UICustomization
import com.zenmebex.liveness.sdk.databinding.ActivityActionBinding
import com.zenmebex.liveness.sdk.logging.OzLogger
import com.zenmebex.liveness.sdk.screens.presentation.LivenessMVPContract
import com.zenmebex.liveness.sdk.screens.presentation.LivenessPresenter
import com.zenmebex.liveness.sdk.utils.applyLocale

class LivenessFragment : Fragment(R.layout.activity_action), LivenessAndroidView {

    override var presenter: LivenessMVPContract.Presenter? = null
    override var lowLightWasDetected: Boolean = false
    override var currentIcon: Icon? = null

    /**
     * Values read from OzLivenessSDK.config are captured once, when this instance is constructed,
     * so later config changes do not affect this fragment.
     */
    override val customization: UICustomization = OzLivenessSDK.config.customization
    override val hostContext: Context? get() = context
    override val hostActivity: Activity? get() = activity
    override val allowDebugVisualization = OzLivenessSDK.config.allowDebugVisualization
    /**
     * Computed on first access and then cached, including a null result if the fragment was not
     * attached at that moment.
     */
    override val localeContext: Context? by lazy {
        context?.applyLocale(OzLivenessSDK.config.localizationCode)
    }
    /**
     * Ordinals map back by array index, so [0, 2] becomes values()[0] and values()[2]. An
     * out-of-range ordinal throws, a missing array gives an empty list, and missing arguments make
     * requireArguments throw.
     */
    override val actions by lazy {
        requireArguments().getIntArray(Extra.EXTRA_ACTIONS)
            ?.map { i -> OzAction.values()[i] }.orEmpty()
    }

    override var scanAnimator: ViewPropertyAnimator? = null

    override var binding: ActivityActionBinding? = null

    /**
     * Packs the result code, the optional error message and the optional media array into one
     * bundle that the parent's result listener receives.
     */
    override fun finish(resultCode: Int, errorMessage: String?, mediaList: Array<OzAbstractMedia>?) {
        setFragmentResult(
            Extra.REQUEST_CODE,
            bundleOf(
                Extra.EXTRA_RESULT_CODE to resultCode,
                Extra.EXTRA_ERROR_MESSAGE to errorMessage,
                Extra.EXTRA_MEDIA_RESULT to mediaList,
            )
        )
        // The removal is committed asynchronously, after the result has already been set.
        parentFragmentManager.beginTransaction().remove(this@LivenessFragment).commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before onViewCreated, which starts it with the action list and
        // this fragment's lifecycleScope.
        presenter = LivenessPresenter.create(this)
        // Registering with this fragment as the lifecycle owner removes the callback when the
        // fragment is destroyed. While active, a back press reports USER_CLOSED_LIVENESS instead
        // of the default navigation.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = shutDown(OzLivenessResultCode.USER_CLOSED_LIVENESS)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, every presenter?. call made by other callbacks does nothing.
        presenter?.onDestroy()
        presenter = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment instance can outlive its view, so the binding is dropped here to stop views
        // being held past their lifetime.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        OzLogger.log(OzLivenessSDK.LOG_TAG, "Liveness fragment onPause")
        presenter?.stopLiveness()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // startLiveness runs before the binding field is assigned for this view. initPreview and
        // initView receive the new binding directly as an argument.
        presenter?.startLiveness(requireContext(), actions, lifecycleScope)
        ActivityActionBinding.bind(view).apply {
            initPreview(this)
            initView(this)
            this@LivenessFragment.binding = this
        }
    }

    companion object {
        @RequiresPermission(Manifest.permission.CAMERA)
        fun create(actions: List<OzAction>): LivenessFragment {
            // Throws if the license is not initialized or camera permission is missing. The
            // fragment manager recreates it with the no-argument constructor and these arguments.
            OzLivenessSDK.licenseManager.throwIfIsNotInitialized()
            if (ContextCompat.checkSelfPermission(CoreInternal.context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                error("Please ask camera permissions before launching LivenessFragment")
            }
            return LivenessFragment().apply {
                arguments = bundleOf(
                    Extra.EXTRA_ACTIONS to actions.map(OzAction::ordinal).toIntArray()
                )
            }
        }
    }
}
