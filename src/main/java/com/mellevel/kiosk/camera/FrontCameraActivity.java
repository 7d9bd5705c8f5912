/*
 * Shows a live camera preview and saves one captured JPEG. onResume opens the camera and
 * surfaceCreated supplies the holder; whichever comes second starts the preview, because
 * startPreview waits for both. onPause releases the camera, so it is opened again on each resume.
 * The capture button's JPEG callback hands the bytes to savePhoto, which writes them, sets the
 * result and finishes. Subclasses change only the layout and the facing.
 */
package com.mellevel.kiosk.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.kiosk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview with a capture button. The photo is saved to a file whose URI is the result's
 * data; backing out gives RESULT_CANCELED.
 */
public class FrontCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder surfaceHolder;

    /**
     * Subclass layouts must contain the cameraPreview and capture views that onCreate looks up.
     */
    protected int getLayout() {
        return R.layout.activity_front_camera;
    }

    protected int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
        // The third takePicture callback receives the JPEG bytes.
        findViewById(R.id.capture).setOnClickListener(v -> camera.takePicture(null, null, (data, c) -> savePhoto(data)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        // The last camera with the wanted facing wins; if none matches, camera 0 is opened.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == getFacing()) cameraId = i;
        }
        camera = Camera.open(cameraId);
        startPreview();
    }

    @Override
    protected void onPause() {
        camera.release();
        camera = null;
        super.onPause();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    private void startPreview() {
        if (camera == null || surfaceHolder == null) return;
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("Camera", String.valueOf(e));
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared first so that a later onResume does not start a preview on a destroyed surface.
        surfaceHolder = null;
        if (camera != null) camera.stopPreview();
    }

    private void savePhoto(byte[] data) {
        // The file name comes from the current time in milliseconds, inside the app's own external
        // pictures folder.
        File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
            // The result is set only after the bytes are written; a failed write leaves the
            // default RESULT_CANCELED, and the screen still finishes.
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        } catch (IOException e) {
            Log.e("Camera", String.valueOf(e));
        }
        finish();
    }
}
