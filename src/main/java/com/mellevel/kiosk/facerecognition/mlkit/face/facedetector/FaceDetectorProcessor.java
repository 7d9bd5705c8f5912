/*
 * Runs ML Kit face detection on camera frames for an attendance kiosk and draws every detected
 * face. When attendance mode is on, it crops the single detected face, saves it as a PNG and posts
 * it to the api/Attendance/FR endpoint. detectInImage reads the kiosk settings from the
 * "faceRecogniton" preferences on each frame, waits a speed-dependent delay on the main thread and
 * checks face size and framing before handing the crop to handleFaceRecognitionRequest. The OkHttp
 * callbacks show a success or error dialog and then call resetCamera. resetCamera resumes the
 * camera and clears the shared globals.isFaceProcessing flag, which stops frames from starting a
 * second request while one is pending.
 */
package com.mellevel.kiosk.facerecognition.mlkit.face.facedetector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mellevel.kiosk.R;
import com.mellevel.kiosk.activity.FaceRecognitionActivity;
import com.mellevel.kiosk.database.DBManager;
import com.mellevel.kiosk.facerecognition.mlkit.GraphicOverlay;
import com.mellevel.kiosk.facerecognition.mlkit.face.VisionProcessorBase;
import com.mellevel.kiosk.facerecognition.mlkit.loading.LoadingDialog;
import com.mellevel.kiosk.model.AttendanceModel;
import com.mellevel.kiosk.request.NetworkRequest;
import com.mellevel.kiosk.utils.DatabaseUtil;
import com.mellevel.kiosk.utils.DialogUtil;
import com.mellevel.kiosk.utils.EnforceVersionUtil;
import com.mellevel.kiosk.utils.GeneralUtil;
import com.mellevel.kiosk.utils.ImageUtil;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed on List<Face>, the result type of the ML Kit task that detectInImage returns.
 */
public class FaceDetectorProcessor extends VisionProcessorBase<List<Face>> {
    private static final String TAG = "FaceDetectorProcessor";
    /**
     * Created once in the constructor and closed in stop, so the processor cannot detect again
     * after stop.
     */
    private final FaceDetector detector;
    private final Activity activity;
    /**
     * The same object as activity, cast once so its globals, camera controls and intent can be
     * reached.
     */
    private final FaceRecognitionActivity faceRecognitionActivity;
    /**
     * Read once at construction, so a later language change needs a new processor; used only to
     * pick the offline message.
     */
    private  String language;
    private final DBManager dbManager;
    /**
     * Read once at construction; passed to the record pruning and to the error log written on
     * network failure.
     */
    private String clientId;
    /**
     * Replaced on every frame with a handler on the main looper, so the delayed face handling
     * always runs on the UI thread.
     */
    private Handler mHandler = null;
    /**
     * Overwritten with the intent's output path each time a complete crop is saved.
     */
    private String photoURI;
    /**
     * Reused across requests; each successful response overwrites the employee id and name.
     */
    private final AttendanceModel attendanceModel = new AttendanceModel();
    /**
     * Shown while a recognition request is in flight and dismissed by resetCamera when
     * isProcessing is true.
     */
    private final LoadingDialog loadingDialog;
    /**
     * Shows the "too far" dialog; resetCamera always dismisses this one in addition to any dialog
     * passed to it.
     */
    private final DialogUtil dialogUtil;


    public FaceDetectorProcessor(Activity activity, FaceDetectorOptions faceDetectorOptions) {
        super(activity.getApplicationContext());
        this.activity = activity;
        dbManager = new DBManager(activity.getApplicationContext());
        // The preference file name must match the one read in detectInImage, or every setting
        // silently falls back to its default.
        SharedPreferences sharedPref = activity.getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
        language = sharedPref.getString("language", "");
        clientId = sharedPref.getString("clientId", "");
        // The constructor throws ClassCastException unless the activity is a
        // FaceRecognitionActivity.
        faceRecognitionActivity = (FaceRecognitionActivity) activity;
        loadingDialog = new LoadingDialog(activity, true);
        dialogUtil = new DialogUtil(activity);

        Log.v("LogTagForTest", "Face detector options: " + faceDetectorOptions);

        detector = FaceDetection.getClient(faceDetectorOptions);
    }

    @Override
    public void stop() {
        super.stop();
        // The base processor is stopped before the detector is closed.
        detector.close();
    }

    @Override
    protected void draw(@NonNull List<Face> faces, @NonNull GraphicOverlay graphicOverlay) {
        // Every face gets a graphic here, even though recognition only proceeds when exactly one
        // face is found.
        for (Face face : faces) {
            graphicOverlay.add(new FaceGraphic(graphicOverlay, face));
            logExtrasForTesting(face);
        }

    }

    @Override
    protected void onDetectionFailed(@NonNull Exception e) {
        Log.e(TAG, "Face detection failed " + e);
    }

    private static void logExtrasForTesting(Face face) {
        if (face != null) {
            Log.v("LogTagForTest", "face bounding box: " + face.getBoundingBox().flattenToString());
            Log.v("LogTagForTest", "face Euler Angle X: " + face.getHeadEulerAngleX());
            Log.v("LogTagForTest", "face Euler Angle Y: " + face.getHeadEulerAngleY());
            Log.v("LogTagForTest", "face Euler Angle Z: " + face.getHeadEulerAngleZ());

            // All landmarks
            int[] landMarkTypes =
                    new int[] {
                        FaceLandmark.MOUTH_BOTTOM,
                            FaceLandmark.MOUTH_RIGHT,
                            FaceLandmark.MOUTH_LEFT,
                            FaceLandmark.RIGHT_EYE,
                            FaceLandmark.LEFT_EYE,
                            FaceLandmark.RIGHT_EAR,
                            FaceLandmark.LEFT_EAR,
                            FaceLandmark.RIGHT_CHEEK,
                            FaceLandmark.LEFT_CHEEK,
                            FaceLandmark.NOSE_BASE
                    };
            // Index i pairs this array with landMarkTypes, so both must keep the same length and
            // order.
            String[] landMarkTypesStrings =
                    new String[] {
                            "MOUTH_BOTTOM",
                            "MOUTH_RIGHT",
                            "MOUTH_LEFT",
                            "RIGHT_EYE",
                            "LEFT_EYE",
                            "RIGHT_EAR",
                            "LEFT_EAR",
                            "RIGHT_CHEEK",
                            "LEFT_CHEEK",
                            "NOSE_BASE"
                    };
            for (int i = 0; i < landMarkTypes.length; i++) {
                FaceLandmark landmark = face.getLandmark(landMarkTypes[i]);
                String logExtrasForTesting;
                // getLandmark yields null for a landmark type that was not detected, which is
                // logged rather than dereferenced.
                if (landmark == null) {
                    logExtrasForTesting = "No landmark of type: " + landMarkTypesStrings[i] + " has been detected";
                } else {
                    PointF landmarkPosition = landmark.getPosition();
                    String landmarkPositionStr =
                            String.format(Locale.US, "x: %f , y: %f", landmarkPosition.x, landmarkPosition.y);
                    logExtrasForTesting = "Position for face landmark: " + landMarkTypesStrings[i] + " is :" + landmarkPositionStr;
                }
                Log.v("LogTagForTest", logExtrasForTesting);
            }
            Log.v("LogTagForTest", "face left eye open probability: " + face.getLeftEyeOpenProbability());
            Log.v("LogTagForTest", "face right eye open probability: " + face.getRightEyeOpenProbability());
            Log.v("LogTagForTest", "face smiling probability: " + face.getSmilingProbability());
            Log.v("LogTagForTest", "face tracking id: " + face.getTrackingId());
        }
    }

    @Override
    protected Task<List<Face>> detectInImage(InputImage image,Bitmap bitmap) {
        // Settings are re-read on every frame, so a preference change takes effect on the next
        // frame without recreating the processor.
        SharedPreferences sharedPref = activity.getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
        boolean isStartAttendance = sharedPref.getBoolean("isStartAttendance", false);
        boolean inOutMethod = sharedPref.getBoolean("inOutMethod", false);
        String attendanceRecordId = sharedPref.getString("attendanceRecordId", "");
        String clockType = sharedPref.getString("clockType", "0");
        String clockEvent = sharedPref.getString("clockEvent", "");
        String locationId = sharedPref.getString("locationId", "");
        // With all defaults (0) a frame waits 2000 ms and needs a face wider than a quarter of the
        // image.
        float offsetInHours = sharedPref.getFloat("offsetInHours", 0.0f);
        int faceRecognitionSpeed  = sharedPref.getInt("faceRecognitionSpeed", 0);
        int faceRecognitionDistance  = sharedPref.getInt("faceRecognitionDistance", 0);

        Log.e("attendanceRecordId",attendanceRecordId);
        // When inOutMethod is off the clock type is sent as an empty string; the final copy lets
        // the lambda capture it.
        String localClockType = clockType;
        if(!inOutMethod){
            localClockType = "";
        }
        final String finalClockType = localClockType;

        mHandler = new Handler(Looper.getMainLooper());

         // The returned task completes when detection finishes; the crop and request run later
         // from the posted runnable and are not part of that task.
         return detector
                .process(image)
                 .addOnSuccessListener(faces -> {
                     // The delay is 1 ms outside attendance mode; in attendance mode it is 2000 ms
                     // for speed 0, 1000 ms for speed 1 and 650 ms for any other speed.
                     mHandler.postDelayed(() -> {
                         // Frames with zero or several faces are ignored; in attendance mode a
                         // frame is also dropped while an earlier one is still being processed.
                         if(faces.size() !=1 || (faceRecognitionActivity.globals.isFaceProcessing && isStartAttendance)){
                             return;
                         }
                         // The flag set here is cleared by resetCamera, by the incomplete-crop
                         // branch below, when the crop cannot be saved, or in onFailure. A path
                         // that skips all of them keeps blocking later attendance frames.
                         faceRecognitionActivity.globals.setIsFaceProcessing(true);
                         RectF boundingBox = new RectF(faces.get(0).getBoundingBox());
                         RectF croppedFaceBox = new RectF(boundingBox);
                         /**
                          * Using different default Distances
                          */
                         float distance = 0.25f;
                         // Distance 0 needs a ratio above 0.25, distance 1 above 0.2, and 2 or any
                         // other value above 0.1.
                         switch (faceRecognitionDistance) {
                             case 0:
                                 distance = 0.25f;
                                 break;
                             case 1:
                                 distance = 0.2f;
                                 break;
                             case 2:
                             default:
                                 distance = 0.1f;
                                 break;
                         }
                         // For example, a 100-pixel-wide face in a 480-pixel-wide image gives
                         // about 0.208, which fails setting 0 but passes settings 1 and 2.
                         boolean isWithinDistance = boundingBox.width() / image.getWidth() > distance;
                         // The distance check applies only in attendance mode; otherwise a small
                         // face still goes on to be cropped.
                         if(isStartAttendance && !isWithinDistance){
                             // The camera is paused before the warning, and resetCamera resumes it
                             // after 2000 ms.
                             faceRecognitionActivity.pauseCamera();
                             dialogUtil.showDialog("Your face is Too far","",false,true,false,true,0.3f,false,"ERROR_DIALOG");
                             resetCamera(null,true,2000);
                         }else {
                             // The box must lie inside the bitmap: with a 480x640 bitmap, a box
                             // with top 500 and height 200 reaches 700 and is rejected.
                             boolean isImageCapturedCompletely = bitmap.getHeight() >= croppedFaceBox.top + croppedFaceBox.height()&&
                                     bitmap.getWidth() >= croppedFaceBox.left + croppedFaceBox.width()&&
                                     (croppedFaceBox.left >= 0)&&(croppedFaceBox.right >= 0)&&(croppedFaceBox.top >= 0);
                             if(isImageCapturedCompletely) {
                                 // The float edges are truncated to ints by the casts.
                                 Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,
                                         (int) croppedFaceBox.left,
                                         (int) croppedFaceBox.top,
                                         (int) croppedFaceBox.width(),
                                         (int) croppedFaceBox.height());

                                 photoURI = faceRecognitionActivity.getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
                                 File croppedFilePath = new File(photoURI.replace("file://",""));

                                 try {
                                     FileOutputStream fOut = new FileOutputStream(croppedFilePath);
                                     // PNG is lossless, so the quality argument of 100 has no
                                     // effect on the output.
                                     croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                     fOut.close();

                                     // Outside attendance mode the crop is only written to the
                                     // output file and no request is sent.
                                     if (isStartAttendance) {
                                         // The loading dialog and the camera pause stay in place
                                         // until resetCamera undoes them after the response.
                                         loadingDialog.startLoadingDialog();
                                         faceRecognitionActivity.pauseCamera();

                                         // ImageUtil converts the cropped face to the string sent
                                         // as the photo field.
                                         final String imageInString = ImageUtil.convertBitmapToString(croppedBitmap);
                                         HashMap<String, Object> formBody = new HashMap<String, Object>() {{
                                             put("employeeId", ".");
                                             put("photo",imageInString);
                                         }};

                                         // pTZ is the float offset as text, so an offset of 8.0f
                                         // is sent as "8.0".
                                         Map<String, Object> queryParams = new HashMap<String, Object>() {{
                                             put("pAttendanceRecordId", attendanceRecordId);
                                             put("pClockType", finalClockType);
                                             put("pClockEvent", clockEvent);
                                             put("pTZ", String.valueOf(offsetInHours));
                                             put("pLocationId", locationId);
                                         }};

                                         handleFaceRecognitionRequest(formBody, queryParams);
                                     }

                                 } catch (IOException e) {
                                     e.printStackTrace();
                                     // Clearing the flag after a failed write lets the next frame
                                     // try again.
                                     faceRecognitionActivity.globals.setIsFaceProcessing(false);
                                 }
                             } else {
                                 // A face cut off by the frame edge gives up this frame and frees
                                 // the flag for the next one.
                                 faceRecognitionActivity.globals.setIsFaceProcessing(false);
                             }
                         }
                     }, !isStartAttendance ? 1 : faceRecognitionSpeed == 0 ?2000: faceRecognitionSpeed == 1 ? 1000: 650);
               });

    }

    /**
     * Sends the cropped face and the clock parameters to the recognition endpoint asynchronously.
     * The result is reported through dialogs, and every handled outcome ends in resetCamera.
     */
    public void handleFaceRecognitionRequest(Map<String, Object> formBody, Map<String, Object> queryParams) {

        // Old local records for this client are pruned before each request, including each retry
        // after a token refresh.
        DatabaseUtil.deleteRecordThanThreeMonths(clientId,dbManager);

        // Kept in the callback's closure so a success can call setIsExpired and an error can call
        // refreshToken.
        NetworkRequest networkRequest = new NetworkRequest(activity);
        //Set the request
        Request request = networkRequest.postRequest("api/Attendance/FR", formBody, queryParams, true, false);
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        // OkHttp runs the callbacks on a background thread, so all dialog and camera work is
        // posted through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The failed call and its exception are written to the local database before the
                // user is told.
                DatabaseUtil.handleErrorLog(dbManager,"C","AWS",clientId, call, e);
                Log.e("failure Response", String.valueOf(e.getMessage()));
                activity.runOnUiThread(() -> {
                    // The static alert may not exist, so it is cancelled only when set.
                    if (FaceRecognitionActivity.alert != null) {
                        FaceRecognitionActivity.alert.cancelDialog();
                    }
                    String message = activity.getApplicationContext().getString(R.string.MOBILE_Offline);
                    // Any language code other than these three keeps the default offline message.
                    switch (language) {
                        case "zh-Hans":
                            message = activity.getApplicationContext().getString(R.string.MOBILE_OfflineCHS);
                            break;
                        case "zh-Hant":
                            message = activity.getApplicationContext().getString(R.string.MOBILE_OfflineCHT);
                            break;
                        case "id-ID":
                            message = activity.getApplicationContext().getString(R.string.MOBILE_OfflineID);
                            break;
                    }
                    DialogUtil dialogUtil = new DialogUtil(activity);
                    dialogUtil.showDialog(message,"",false,true,false,true,0.3f,false,"ERROR_DIALOG");
                    // After 2000 ms resetCamera dismisses this dialog and resumes the camera.
                    resetCamera(dialogUtil,true,2000);
                });
                // The flag is cleared right away on the network thread, before the posted UI work
                // runs; resetCamera clears it again later.
                faceRecognitionActivity.globals.setIsFaceProcessing(false);
            }

            @SuppressLint("SimpleDateFormat")
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                JSONObject responseObject = null;
                try {
                    // The body can be read only once, so it is kept as a string for parsing and
                    // logging.
                    String resString = response.body() != null ? response.body().string() : null;
                    Log.e("response",resString);
                    if(resString != null) {
                        responseObject = new JSONObject(resString);
                    }
                    boolean success = false;
                    if(responseObject != null){
                        // getBoolean throws when "success" is missing, which sends control to the
                        // outer catch and its token-refresh check.
                        success = responseObject.getBoolean("success");
                    }
                    if (success){
                        JSONObject data = responseObject.getJSONObject("data");
                        String employeeId  = data.getString("employeeId");
                        String employeeName  = data.getString("employeeName");
                        final String datetime = data.getString("datetime");
                        String recordId  = data.getString("recordId");

                        try {
                            // A separate try lets a missing or malformed appVersion array be
                            // logged without blocking the success dialog.
                            JSONArray appVersionArrayJ = data.getJSONArray("appVersion");
                            JSONObject appVersionJ = appVersionArrayJ.getJSONObject(0);
                            String appVersion = appVersionJ.getString("appVersion1");
                            String dateDisabled = appVersionJ.getString("dateDisabled");
                            String dateStart = appVersionJ.getString("dateStart");
                            EnforceVersionUtil.setEnforceVersion(faceRecognitionActivity,appVersion,dateStart,dateDisabled);
                            Log.e("test",appVersion);
                            GeneralUtil.log("GeneralUtil", String.valueOf(appVersionJ));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("JSONException",e.toString());
                        }

                        attendanceModel.setEmployeeId(employeeId);
                        attendanceModel.setEmployeeName(employeeName);

                        networkRequest.setIsExpired(false);
                        // Characters 0–9 and 11–18 are joined, dropping whatever separator sits at
                        // index 10; a shorter string throws and lands in the outer catch.
                        Date date = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").parse(datetime.substring(0, 10) + datetime.substring(11, 19));
                        SimpleDateFormat timeParser = new SimpleDateFormat("HH:mm:ss");
                        String time = "";
                        if(date != null) {
                            time = timeParser.format(date);
                        }

                        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
                        String dateVal = "";

                        if(date != null) {
                            dateVal = dateParser.format(date);
                        }

                        final String finalDateVal = dateVal;
                        final String finalTime = time;
                        final boolean finalSuccess = success;
                        activity.runOnUiThread(() -> {
                            if (FaceRecognitionActivity.alert != null) {
                                FaceRecognitionActivity.alert.cancelDialog();
                            }
                            DialogUtil dialogUtil = new DialogUtil(activity);
                            // The employee id, name, date and time form the message, and the
                            // recordId is passed as the second argument.
                            dialogUtil.showDialog("\n" + employeeId + " - " + employeeName + "\n" + finalDateVal + "   " + finalTime,recordId, finalSuccess,true,false,true,0.35f,false,"SUCCESS_DIALOG");
                            resetCamera(dialogUtil,true,2000);
                        });
                    } else {
                        JSONArray errors = null;
                        if(responseObject != null) {
                            // A missing "errors" array throws here and is handled by the outer
                            // catch; an unparsed body leaves errors null and the dialog message
                            // null.
                            errors = responseObject.getJSONArray("errors");
                        }
                        // Only the first error message is shown.
                        String errorMessage =  errors != null ? errors.getString(0): null;
                        final boolean finalSuccess = success;
                        activity.runOnUiThread(() -> {
                            if (FaceRecognitionActivity.alert != null) {
                                FaceRecognitionActivity.alert.cancelDialog();
                                FaceRecognitionActivity.alert.dismissDialog(faceRecognitionActivity);
                            }
                            DialogUtil dialogUtil = new DialogUtil(activity);
                            dialogUtil.showDialog(errorMessage,"",finalSuccess,true,false,true,0.3f,false,"ERROR_DIALOG");
                            resetCamera(dialogUtil,true,2000);
                        });
                    }

                } catch (Exception e) {
                    // This catch handles JSON parse errors, missing fields, a short datetime and
                    // date parse failures.
                    e.printStackTrace();
                    try {
                        String error = null;
                        if(responseObject != null){
                            error = responseObject.getString("status");
                        }
                        // Only a response whose "status" is "401", and only when
                        // refreshToken(false) returns true, causes the request to be sent again.
                        if(error != null && error.equals("401") && networkRequest.refreshToken(false)) {
                            // Each retry sends a new call with the same body and parameters, so
                            // retries continue only while each reply keeps returning status "401"
                            // and each refresh succeeds.
                            handleFaceRecognitionRequest(formBody,queryParams);
                        } else {
                            // Without a retry the camera is resumed and the loading dialog closed,
                            // but no dialog is shown.
                            resetCamera(null,true,2000);
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        resetCamera(null,true,2000);
                    }
                }
            }

        });
    }

    /**
     * Ends a recognition attempt. It closes the loading dialog at once when isProcessing is true.
     * After the delay it resumes the camera and clears the processing flag. In a nested 50 ms step
     * it dismisses both the given dialog and this processor's dialog, and after a further 50 ms it
     * shows any pending update message.
     */
    public void resetCamera(DialogUtil dialogUtil, boolean isProcessing, int delay) {
        if(isProcessing && loadingDialog != null){
            loadingDialog.dismissDialog();
        }
        // A delay of zero or less is raised to 1 before it is passed to setTimeout.
        GeneralUtil.setTimeout(() -> {
            GeneralUtil.setTimeout(() -> {
                if(dialogUtil != null){
                    // The dialog passed in and the field dialog are both dismissed, so a caller
                    // may pass null when only the field dialog is showing.
                    dialogUtil.dismissDialog(faceRecognitionActivity);
                }
                if(this.dialogUtil != null){
                    this.dialogUtil.dismissDialog(faceRecognitionActivity);
                }
                GeneralUtil.setTimeout(() -> EnforceVersionUtil.handleShowUpdateMessage(faceRecognitionActivity), 50);
            }, 50);
            // continueCamera must run on the UI thread, while this timeout callback may not.
            activity.runOnUiThread(faceRecognitionActivity::continueCamera);
            // Clearing the flag at the same step as resuming the camera lets the next attendance
            // frame through.
            faceRecognitionActivity.globals.setIsFaceProcessing(false);
        },delay <= 0 ?1: delay);
    }

}
