/*
 * Drives the legacy camera API for face detection. start opens the camera, picks the preview size
 * and format, works out the frame rotation and registers onFrame as the preview callback. Each
 * NV21 frame is converted to an ARGB bitmap by hand and rotated upright. Its size and mirroring go
 * to the overlay, and then the bitmap goes to the processor. start, stop, release and onFrame
 * share the object's lock, so a frame is not handled while the camera is being opened or closed.
 */
package com.mellevel.kiosk.facerecognition.mlkit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.mellevel.kiosk.facerecognition.mlkit.face.VisionProcessorBase;
import com.mellevel.kiosk.utils.FaceRecognitionUtil;

import java.io.IOException;

/**
 * Opens the camera with the chosen facing on the preview's surface, at the preview size closest to
 * the "faceRecognitionResolution" setting, and hands each preview frame, turned upright, to the
 * frame processor. It can be started again after stop() or release().
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = "CameraSource";
    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private Camera camera;
    private int rotation;
    /**
     * Wildcard type, since this class only calls processBitmap and stop on it.
     */
    private VisionProcessorBase<?> frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay overlay) {
        this.activity = activity;
        this.graphicOverlay = overlay;
    }

    /**
     * 0 is the back camera and 1 the front one, as Camera.CameraInfo counts them. It applies at
     * the next start.
     */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** Replaces the frame processor; the one it replaces is stopped. */
    public synchronized void setMachineLearningFrameProcessor(VisionProcessorBase<?> processor) {
        if (frameProcessor != null && frameProcessor != processor) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    public synchronized void start(SurfaceHolder holder) throws IOException {
        // Calling start while a camera is already open does nothing.
        if (camera != null) return;
        int id = cameraId();
        if (id < 0) throw new IOException("No camera faces " + facing);
        camera = Camera.open(id);
        int[] wanted = FaceRecognitionUtil.getFaceRecognitionResolution(activity);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        // Picks the size with the smallest summed width and height difference; e.g. with 640x480
        // wanted, 800x600 (160+120=280) beats 1280x720 (640+240=880). On a tie the earlier size
        // stays.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - wanted[0]) + Math.abs(size.height - wanted[1])
                    < Math.abs(best.width - wanted[0]) + Math.abs(best.height - wanted[1])) {
                best = size;
            }
        }
        if (best != null) parameters.setPreviewSize(best.width, best.height);
        // NV21 is the layout that toBitmap decodes.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        setRotation(id);
        // Registered before startPreview so that the first frames are delivered too.
        camera.setPreviewCallback((data, cam) -> onFrame(data, cam));
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /** Stops and closes the camera; the processor stays. */
    public synchronized void stop() {
        if (camera == null) return;
        camera.stopPreview();
        // The callback is removed before release, so no frame arrives for a closed camera.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    /** Closes the camera and stops the processor. */
    public synchronized void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
    }

    private int cameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Returns the first camera with the facing, or -1, which start turns into an
            // IOException.
            if (info.facing == facing) return i;
        }
        return -1;
    }

    /** The turn that makes the camera's frames upright on this screen, and the preview's turn. */
    private void setRotation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the display turn is added to the sensor orientation and the
            // preview gets the opposite turn; e.g. orientation 270 on a display at 0 gives
            // rotation 270 and display orientation 90.
            rotation = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - rotation) % 360);
        } else {
            // For the back camera the display turn is subtracted instead; e.g. orientation 90 on a
            // display at 0 gives 90 for both the frames and the preview.
            rotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(rotation);
        }
    }

    private synchronized void onFrame(byte[] data, Camera cam) {
        // Frames from a camera that has been replaced or closed, or that arrive with no processor
        // set, are dropped.
        if (cam != camera || frameProcessor == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap bitmap = toBitmap(data, size.width, size.height);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // For a turn of 90 or 270 the width and height swap, so the overlay below gets the
            // rotated size.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        graphicOverlay.setImageSourceInfo(bitmap.getWidth(), bitmap.getHeight(),
                facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        try {
            frameProcessor.processBitmap(bitmap, graphicOverlay);
        } catch (RuntimeException e) {
            Log.e(TAG, "Frame not processed", e);
        }
    }

    /** An NV21 frame as a new bitmap (BT.601). */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                // NV21 holds width*height luma bytes, followed by V,U pairs that each 2x2 block
                // shares; e.g. with width 4 and height 2, pixel (3,1) reads V at 8+0*4+2=10 and U
                // at 11. The array needs width*height*3/2 bytes.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                // Alpha is fully opaque, and the channels are packed as 0xAARRGGBB.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Rounds the value and keeps it within 0..255, since the conversion formulas can
        // overshoot.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
