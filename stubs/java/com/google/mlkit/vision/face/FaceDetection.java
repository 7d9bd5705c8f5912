// Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection, not served by the
// registry): hands out the stand-in detector.
package com.google.mlkit.vision.face;

/** Entry point of face detection. */
public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
