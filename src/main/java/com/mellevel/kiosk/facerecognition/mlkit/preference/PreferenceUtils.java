/*
 * Turns the stored accurate-mode flag into detector options: accurate or fast performance, fast by
 * default. Landmark and contour detection are switched off, so detection yields face boxes without
 * landmark or contour points.
 */
package com.mellevel.kiosk.facerecognition.mlkit.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.mlkit.vision.face.FaceDetectorOptions;

/** The face detector's settings, as SettingsActivity keeps them in the default preferences. */
public class PreferenceUtils {
    /**
     * Package-private key, shared with SettingsActivity.
     */
    static final String ACCURATE_MODE = "faceDetectionAccurateMode";

    public static FaceDetectorOptions getFaceDetectorOptionsForLivePreview(Context context) {
        boolean accurate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCURATE_MODE, false);
        return new FaceDetectorOptions.Builder()
                .setPerformanceMode(accurate ? FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE : FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                .build();
    }
}
