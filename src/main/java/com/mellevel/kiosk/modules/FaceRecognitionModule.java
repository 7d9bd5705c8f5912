/*
 * Starts a face-capture screen from JavaScript, either ZenmeBexActivity or
 * FaceRecognitionActivity. Its settings are passed through the private preferences file
 * "faceRecogniton" and through intent extras. For attendance, the period, clock and camera
 * settings are written to that file and the screen is started without waiting for a result.
 * Otherwise the screen is started for a result with request code 11, and the callback receives the
 * URI of a newly created photo file. getImageDataString later reads that file back as Base64 PNG.
 * The remaining methods read and write single flags in the same file synchronously, falling back
 * to false when there is no current activity or anything throws.
 */
package com.mellevel.kiosk.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mellevel.kiosk.activity.FaceRecognitionActivity;
import com.mellevel.kiosk.activity.ZenmeBexActivity;
import com.mellevel.kiosk.facerecognition.mlkit.face.facedetector.Globals;
import com.mellevel.kiosk.request.NetworkRequest;
import com.mellevel.kiosk.utils.ImageUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

public class FaceRecognitionModule extends ReactContextBaseJavaModule {
    /**
     * URI of the file created by the most recent doFaceRecognition call, which getImageDataString
     * reads. It is null before the first call and after a failed file creation.
     */
    private Uri photoUri;

    public FaceRecognitionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @NonNull
    @Override
    public String getName() {
        return "FaceRecognitionModule";
    }


    @ReactMethod
    public void doFaceRecognition(Boolean isStartAttendance,  ReadableMap param,Boolean useZenmeBex,Callback successCallback) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());
        // Reads the cookie from the default preferences, or an empty string if none is stored, and
        // sends it as a request header.
        String cookie=preferences.getString("cookie", "");

        String authorization= param.getString("authorization");

        String baseUrl= param.getString("baseUrl");
        String clientId= param.getString("clientId");
        String language= param.getString("language");
        String deviceUID= param.getString("deviceUID");

        // Throws NullPointerException when there is no current activity. The file name must match
        // exactly wherever it is read.
        SharedPreferences.Editor faceRecogniton=Objects.requireNonNull(getCurrentActivity()).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE).edit();
        // These four values are applied immediately, separately from the attendance values below.
        // isBackPressed is reset to false on every launch, so a true value from an earlier launch
        // does not carry over.
        faceRecogniton.putBoolean("isStartAttendance", isStartAttendance)
                .putBoolean("isBackPressed", false)
                .putString("clientId",clientId)
                .putString("deviceUID",deviceUID).apply();
        String firstStartPeriod;
        String firstEndPeriod;
        String secondStartPeriod;
        String secondEndPeriod;
        String thirdStartPeriod;
        String thirdEndPeriod;
        String fourthStartPeriod;
        String fourthEndPeriod;
        String clockEvent;
        String email;
        String validationMethod;
        String locationId;
        String attendanceRecordId;
        String codePushVersion;

        int imageQualitySpeed;
        int imageQualityResolution;
        float offsetInHours;
        int distanceCamera;
        int faceScanArea;

        boolean faceOutline;
        boolean hybridMode;
        boolean isFromDashboard;
        boolean inOutMethod;


        Intent intent;
        // useZenmeBex picks which capture screen starts. Every later extra and setting applies to
        // either screen.
        if(useZenmeBex){
            intent = new Intent(getCurrentActivity(), ZenmeBexActivity.class);
        }else{
              intent= new Intent(getCurrentActivity(), FaceRecognitionActivity.class);
        }

        NetworkRequest networkRequest = new NetworkRequest(getCurrentActivity());
        networkRequest.setBaseUrl(baseUrl);
        networkRequest.setHeaders(clientId,language,authorization,cookie);
        Uri photoURI = null;
        try {
            // Creates the output file before the screen starts. If an IOException occurs, photoURI
            // stays null and no EXTRA_OUTPUT extra is added.
            photoURI = Uri.fromFile(new ImageUtil().createImageFile(getCurrentActivity()));
        } catch (IOException e) {
            e.printStackTrace();

        }
        photoUri = photoURI;
        intent.putExtra("isFaceRecognition", true);
        // The output location is passed as a string, not as a Uri object.
        if (photoURI != null)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI.toString());

        Log.e("photoURI", "photoURIII" + photoURI);
        if (isStartAttendance) {
            //Normal Attendance
            firstStartPeriod = param.getString("firstStartPeriod").isEmpty() ?"-1":param.getString("firstStartPeriod");
            firstEndPeriod =param.getString("firstEndPeriod").isEmpty() ?"-1":param.getString("firstEndPeriod");
            secondStartPeriod = param.getString("secondStartPeriod").isEmpty() ?"-1":param.getString("secondStartPeriod");
            secondEndPeriod = param.getString("secondEndPeriod").isEmpty() ?"-1":param.getString("secondEndPeriod");
            thirdStartPeriod = param.getString("thirdStartPeriod").isEmpty() ?"-1":param.getString("thirdStartPeriod");
            thirdEndPeriod =param.getString("thirdEndPeriod").isEmpty() ?"-1":param.getString("thirdEndPeriod");
            fourthStartPeriod =param.getString("fourthStartPeriod").isEmpty() ?"-1":param.getString("fourthStartPeriod");
            fourthEndPeriod = param.getString("fourthEndPeriod").isEmpty() ?"-1":param.getString("fourthEndPeriod");
            inOutMethod = param.getBoolean("inOutMethod");
            clockEvent = param.getString("clockEvent");
            email = param.getString("email");
            locationId = param.getString("locationId");
            // An empty codePushVersion is stored as "0".
            codePushVersion = param.getString("codePushVersion").isEmpty() ? "0" : param.getString("codePushVersion");
            validationMethod = param.getString("validationMethod");
            isFromDashboard =param.getBoolean("isFromDashboard");

            hybridMode = param.getBoolean("hybridMode");

            faceOutline = param.getBoolean("faceOutline");
            imageQualitySpeed = param.getInt("faceRecognitionSpeed");
            imageQualityResolution = param.getInt("faceRecognitionResolution");
            distanceCamera = param.getInt("faceRecognitionDistance");
            faceScanArea = param.getInt("faceScanArea");
            // The bridge supplies a double, which is narrowed to float for putFloat. For example,
            // 5.5 is stored as 5.5f.
            offsetInHours = (float) param.getDouble("offsetInHours");
            attendanceRecordId = param.getString("attendanceRecordId");

            faceRecogniton.putString("firstStartPeriod", firstStartPeriod);
            faceRecogniton.putString("firstEndPeriod", firstEndPeriod);
            faceRecogniton.putString("secondStartPeriod", secondStartPeriod);
            faceRecogniton.putString("secondEndPeriod", secondEndPeriod);
            faceRecogniton.putString("thirdStartPeriod", thirdStartPeriod);
            faceRecogniton.putString("thirdEndPeriod", thirdEndPeriod);
            faceRecogniton.putString("fourthStartPeriod", fourthStartPeriod);
            faceRecogniton.putString("fourthEndPeriod", fourthEndPeriod);
            faceRecogniton.putBoolean("inOutMethod", inOutMethod);
            faceRecogniton.putString("clockEvent", clockEvent);
            faceRecogniton.putString("deviceUID",deviceUID);


            faceRecogniton.putString("email", email);
            faceRecogniton.putString("language",language);
            faceRecogniton.putString("locationId",locationId);
            faceRecogniton.putString("validationMethod", validationMethod);

            faceRecogniton.putInt("faceRecognitionDistance", distanceCamera);
            faceRecogniton.putInt("faceRecognitionResolution", imageQualityResolution);
            faceRecogniton.putInt("faceRecognitionSpeed", imageQualitySpeed);
            faceRecogniton.putInt("faceScanArea", faceScanArea);

            faceRecogniton.putString("codePushVersion", codePushVersion);
            faceRecogniton.putString("attendanceRecordId", attendanceRecordId);
            // In this branch the clock type is always stored as "0".
            faceRecogniton.putString("clockType", "0");
            faceRecogniton.putFloat("offsetInHours", offsetInHours);
            faceRecogniton.putBoolean("faceOutline", faceOutline);
            faceRecogniton.putBoolean("hybridMode", hybridMode);
            faceRecogniton.putBoolean("isFromDashboard", isFromDashboard);

            // The same editor is reused, so this second apply commits every attendance value
            // written since the first apply. deviceUID is written a second time with the same
            // value.
            faceRecogniton.apply();
            // Clears the face-processing flag through Globals before the screen opens.
            new Globals().setIsFaceProcessing(false);
            Log.e("param",clientId+" "+param.getString("clientId"));
            // Started without a request code, so no activity result comes back. The callback fires
            // with an empty string right away, not after the capture.
            getCurrentActivity().startActivity(intent);
            successCallback.invoke("");
        } else {

            // The result for request code 11 goes to the hosting activity, not to this module. The
            // callback receives the file URI at once, before any photo exists, so JavaScript must
            // call getImageDataString after the capture finishes.
            getCurrentActivity().startActivityForResult(intent, 11);
            successCallback.invoke( photoURI != null ? photoURI.toString() : "");
        }
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setIsFRLocked(Boolean isFRLocked) {
        try {
            SharedPreferences.Editor editor=Objects.requireNonNull(getCurrentActivity()).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE).edit();
            editor.putBoolean("isFRLocked", isFRLocked);
            editor.apply();

        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public Boolean getIsFRLocked() {
        try {
         SharedPreferences preferences = Objects.requireNonNull(getCurrentActivity()).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
         // Returns false when the flag was never written.
         return preferences.getBoolean("isFRLocked",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
      return false;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setIsFromDashboard(Boolean isFromDashboard) {
        try {
            SharedPreferences.Editor editor = Objects.requireNonNull(getCurrentActivity()).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE).edit();
            editor.putBoolean("isFromDashboard",isFromDashboard);
            editor.apply();
        }catch (Exception e) {
            Log.e("Exception", String.valueOf(e));

            e.printStackTrace();
        }
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public Boolean getIsFromDashboard() {
        try {
            SharedPreferences preferences = Objects.requireNonNull(getCurrentActivity()).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
            // Reads the flag written by setIsFromDashboard or by the attendance launch. It returns
            // false if the flag is unset or the read fails.
            return preferences.getBoolean("isFromDashboard",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public Boolean getIsBackPressed() {
        try {
            SharedPreferences preferences = Objects.requireNonNull(getCurrentActivity()).getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
            return preferences.getBoolean("isBackPressed",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @ReactMethod
    public void getImageDataString(Promise promise) {
        try {
            Bitmap bm = BitmapFactory.decodeFile(photoUri.toString().replace("file://", ""));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bm != null) {

                // The image is re-encoded as PNG, so the quality value of 100 has no effect on the
                // output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                String imageString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks, and removing them yields a single-line
                // string.
                imageString = imageString.replace("\n", "");
                promise.resolve(imageString);
                return;

            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Log.d("err get img", "err:" + ex.getMessage());
            }
            // The rejection code is the exception's message, which can be null.
            promise.reject(ex.getMessage(), ex.getLocalizedMessage());
            return;
        }
        // Reached when the file could not be decoded into a bitmap, for example when it is still
        // empty. The promise resolves with an empty string instead of rejecting.
        promise.resolve("");
    }


}
