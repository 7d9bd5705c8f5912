/*
 * Handles the outcome of configuring a camera capture session for the liveness presenter. On
 * failure it logs the camera id and closes the view with a video record error. On success it
 * stores the session on the presenter, starts the capture request and stamps the start time.
 */
package com.zenmebex.liveness.sdk.screens.presentation

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.os.SystemClock
import com.zenmebex.liveness.sdk.core.OzLivenessResultCode
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.logging.OzLogger

internal class CaptureSessionStateCallback(
    private val device: CameraDevice,
    private val presenter: LivenessPresenter
) : CameraCaptureSession.StateCallback() {

    override fun onConfigureFailed(session: CameraCaptureSession) {
        val message = "Camera ${device.id} session configuration failed"
        OzLogger.log(OzLivenessSDK.LOG_TAG, message)
        // Closes the screen with the same message that was logged.
        presenter.livenessView.shutDown(OzLivenessResultCode.VIDEO_RECORD_ERROR, errorMessage = message)
    }

    override fun onConfigured(session: CameraCaptureSession) {
        presenter.session = session
        // On Android N and older, any repeating request is stopped before the presenter starts its
        // own.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
            session.stopRepeating()
        presenter.startCaptureRequest(session, false)
        // The start time is taken after the capture request starts, and elapsedRealtime is not
        // affected by wall-clock changes.
        presenter.cameraStartedAt = SystemClock.elapsedRealtime()
    }
}
