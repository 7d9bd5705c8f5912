package com.mellevel.kiosk.facerecognition.mlkit.face;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.mellevel.kiosk.facerecognition.mlkit.GraphicOverlay;

/**
 * Runs a detector on camera frames, one frame at a time: frames that come while one is being
 * detected, or after stop(), are dropped. Results are drawn on the overlay on the main thread.
 */
public abstract class VisionProcessorBase<T> {
    private boolean isShutdown;
    private boolean isBusy;

    protected VisionProcessorBase(Context context) {
    }

    /** Detects in a frame; the bitmap must not change afterwards. */
    public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        if (isShutdown || isBusy) return;
        isBusy = true;
        detectInImage(InputImage.fromBitmap(bitmap, 0), bitmap)
                .addOnSuccessListener(results -> {
                    isBusy = false;
                    if (isShutdown) return;
                    graphicOverlay.clear();
                    draw(results, graphicOverlay);
                    graphicOverlay.postInvalidate();
                })
                .addOnFailureListener(e -> {
                    isBusy = false;
                    graphicOverlay.clear();
                    onDetectionFailed(e);
                });
    }

    public void stop() {
        isShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image, Bitmap bitmap);

    protected abstract void draw(@NonNull T results, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onDetectionFailed(@NonNull Exception e);
}
