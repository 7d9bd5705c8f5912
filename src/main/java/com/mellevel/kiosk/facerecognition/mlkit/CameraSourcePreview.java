/*
 * Holds one SurfaceView and starts a CameraSource on it only when a start has been asked for and
 * the surface exists, whichever happens last. startRequested and surfaceAvailable track those two
 * conditions; startIfReady checks both and is called from start and from surfaceCreated. Handing
 * in a different source releases the old one.
 */
package com.mellevel.kiosk.facerecognition.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Shows the camera picture on a surface. A source given to start() is opened as soon as the
 * surface exists; the screen's white cover (pauseCamera) is taken off once the camera runs.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";
    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) {
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            this.cameraSource.release();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        // Passing null clears any pending start.
        startRequested = cameraSource != null;
        startIfReady();
    }

    /** Stops the camera and keeps the source. */
    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /** Frees the camera and forgets the source. */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() {
        if (!startRequested || !surfaceAvailable) return;
        try {
            cameraSource.start(surfaceView.getHolder());
            // The backgrounds are removed only after the camera has started, so the cover stays if
            // the start fails.
            setBackground(null);
            overlay.setBackground(null);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start the camera", e);
        }
        // Cleared even after a failure, so a new surface does not retry; start must be called
        // again.
        startRequested = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            surfaceAvailable = true;
            startIfReady();
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // The camera is not stopped here; the owner calls stop or release.
            surfaceAvailable = false;
        }
    }
}
