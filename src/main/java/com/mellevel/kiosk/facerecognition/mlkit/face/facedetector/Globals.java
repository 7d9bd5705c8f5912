package com.mellevel.kiosk.facerecognition.mlkit.face.facedetector;

/**
 * The flag that a frame is being sent for recognition. It is shared by every instance, so the
 * module can clear it before the screen starts.
 */
public class Globals {
    public static volatile boolean isFaceProcessing = false;

    public void setIsFaceProcessing(boolean isFaceProcessing) {
        Globals.isFaceProcessing = isFaceProcessing;
    }
}
