package com.mellevel.kiosk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceRecognitionUtil {
    /**
     * Returns the index of the face whose bounding box has the largest area. The list must not be
     * empty, since index 0 is read first; on equal areas the earlier face wins because the
     * comparison is strict.
     */
    private static int findLargestFaceIndex(List<Face> faces) {
        int largestFace = 0;
        Face tempFace = faces.get(largestFace);
        for(int i=1; i<faces.size(); i++) {
            Face curFace = faces.get(i);
            Rect curBounds = curFace.getBoundingBox();
            Rect tempBounds = tempFace.getBoundingBox();
            int curArea = curBounds.width() * curBounds.height();
            int tempArea = tempBounds.width() * tempBounds.height();
            if(curArea > tempArea){
                largestFace = i;
                tempFace = curFace;
            }
        }
        return largestFace;
    }

    /**
     * Returns the largest detected face cut out of the bitmap, or the bitmap itself when no face
     * is found or the box does not fit inside it, and null when detection fails. The calling
     * thread blocks in future.get() until a listener completes the future.
     */
    public static Bitmap getCrop(final Bitmap bitmap) {
        // CompletableFuture needs API 24, so older devices always get null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Fast face detection without landmarks or contours
            CompletableFuture<Bitmap> future = new CompletableFuture<>();
            ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            FaceDetectorOptions faceDetectorOptions =
                    new FaceDetectorOptions.Builder()
                            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                            .setExecutor(executor)
                            .build();
            FaceDetector detector = FaceDetection.getClient(faceDetectorOptions);
            // Rotation 0: the bitmap is taken as already upright.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            detector.process(image)
                    .addOnSuccessListener(
                            executor,
                            faces -> {
                                if(faces.size() == 0) {
                                    future.complete(bitmap);
                                    return;
                                }

                                // only detect 1 face, largest area face
                                int face = faces.size() > 1 ? findLargestFaceIndex(faces) : 0;

                                // Get bounding box the original coordinates for the detected face
                                // If the face is located near the edge of the screen, the boundaries may be negative
                                RectF box = new RectF(faces.get(face).getBoundingBox());
                                RectF boxCrop = new RectF(box);

                                // Together with the non-negative checks below, this keeps the crop
                                // region inside the bitmap, as createBitmap requires. Example: on
                                // a 640x480 bitmap, a box from x 600 to 700 ends past 640, so the
                                // whole bitmap is returned.
                                boolean fitsInBitmap = (bitmap.getHeight() >= boxCrop.top + boxCrop.height()) && (bitmap.getWidth() >= boxCrop.left + boxCrop.width());

                                // Crop to the bounding box
                                if(fitsInBitmap && boxCrop.left >= 0 && boxCrop.right >= 0 && boxCrop.top >= 0) {
                                    // Float edges are truncated to whole pixels.
                                    future.complete(Bitmap.createBitmap(bitmap, (int)boxCrop.left, (int)boxCrop.top, (int)boxCrop.width(), (int)boxCrop.height()));
                                }
                                else {
                                    future.complete(bitmap);
                                }
                            })
                    .addOnFailureListener(executor, future::completeExceptionally);
            try{
                return future.get();
            }catch (Exception e){
                Log.e("Exception", e.getMessage());
                return null;
            }finally {
                detector.close();
                executor.shutdown();
            }
        }
        else{
            return null;
        }
    }

    /**
     * The resolution of FaceRecognition is stored in the shared preferences
     * 0 = Low, 1 = Medium, 2 = High
     */
    public static int[] getFaceRecognitionResolution(Activity activity) {
        // The preferences file name is used exactly as spelled here, the same one
        // handleCrashlytics reads.
        SharedPreferences mPrefs = Objects.requireNonNull(activity).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
        int faceRecognitionResolution = mPrefs.getInt("faceRecognitionResolution", 0);
        if(faceRecognitionResolution == 0){
            return Constants.LOW_RESOLUTION;
        }else if(faceRecognitionResolution == 1){
            return Constants.MEDIUM_RESOLUTION;
        }else if(faceRecognitionResolution == 2){
            return  Constants.HIGH_RESOLUTION;
        }else {
            // Any stored value other than 0, 1 or 2 falls back to low resolution.
            return Constants.LOW_RESOLUTION;
        }
    }
}
