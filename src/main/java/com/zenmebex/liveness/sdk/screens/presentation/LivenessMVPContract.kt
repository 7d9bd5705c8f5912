/*
 * Defines the model-view-presenter contract for the liveness screen. The View lets the presenter
 * drive hints, oval and frame geometry, scanning, face-fit and low-light feedback, debug log text,
 * bounding boxes and shutdown. The Presenter starts and stops a run for a list of actions in a
 * lifecycle coroutine scope, opens the camera onto a preview texture, and handles restarts and
 * teardown.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import android.content.Context
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.Size
import androidx.lifecycle.LifecycleCoroutineScope
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.Icon

interface LivenessMVPContract {

    interface View {
        fun showActionTimeoutDialog()
        fun updateHint(messageResId: Int, icon: Icon? = null)
        fun setOvalRatio(ratio: Float)
        fun startScan()
        fun stopScan()
        /**
         * The media list and the error message default to null, so an error close can pass just a
         * message.
         */
        fun shutDown(resultCode: Int, result: List<OzAbstractMedia>? = null, errorMessage: String? = null)
        fun setFaceFitted(value: Boolean)
        fun lowLightDetected(level: Float)
        fun updateLogText(log: String)
        fun updateFrameRelativeHeight(relativeHeight: Float)
        fun updateBounds(analyzedSize: Size, boundingBox: RectF)
    }

    interface Presenter {
        var previewSize: Size?
        var isShutDown: Boolean
        fun startLiveness(context: Context, actions: List<OzAction>, lifecycleCoroutineScope: LifecycleCoroutineScope)
        fun stopLiveness()
        fun openCamera(previewSurfaceTexture: SurfaceTexture)
        fun restartCurrentAction()
        fun onDestroy()
        fun switchDebugVisualization(allow: Boolean)
    }
}
