// Stand-in for ML Kit's Face (com.google.mlkit:face-detection, not served by the registry).
// It keeps the members the app calls: the face's box, and the angles, landmarks,
// probabilities and tracking id the app only logs, which this detector does not compute.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import androidx.annotation.Nullable;

/** A face found in a picture. */
public class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    @Nullable
    public FaceLandmark getLandmark(int landmarkType) {
        return null;
    }

    @Nullable
    public Float getLeftEyeOpenProbability() {
        return null;
    }

    @Nullable
    public Float getRightEyeOpenProbability() {
        return null;
    }

    @Nullable
    public Float getSmilingProbability() {
        return null;
    }

    @Nullable
    public Integer getTrackingId() {
        return null;
    }
}
