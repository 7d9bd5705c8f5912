/*
 * Runs a one-shot face scan with the liveness SDK and acts on the image it returns. onCreate
 * starts the SDK asynchronously with the licence file, and the scan screen is launched only from
 * the success callback; its result comes back to onActivityResult. The first usable image is
 * decoded into a bitmap. The shared "isStartAttendance" flag then decides whether the bitmap is
 * written as PNG to the caller's path or posted to the attendance endpoint. Each path ends in
 * finish, through close, the file write, or the result dialog's two-second timeout.
 */
package com.mellevel.kiosk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mellevel.kiosk.request.NetworkRequest;
import com.mellevel.kiosk.utils.DialogUtil;
import com.mellevel.kiosk.utils.GeneralUtil;
import com.mellevel.kiosk.utils.ImageUtil;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.core.StatusListener;
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia;
import com.zenmebex.liveness.sdk.core.model.OzAction;
import com.zenmebex.liveness.sdk.exceptions.OzException;
import com.zenmebex.liveness.sdk.security.LicenseSource;
import com.zenmebex.liveness.sdk.security.model.LicensePayload;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Face capture through the liveness SDK, with the same extras and "faceRecogniton" settings as
 * FaceRecognitionActivity. The SDK starts with the licence file the deployment puts in the app's
 * files folder; a refused licence is shown and the screen closes. The selfie's best shot is saved
 * at EXTRA_OUTPUT (registration) or sent to api/Attendance/FR (attendance).
 */
public class ZenmeBexActivity extends AppCompatActivity {
    /** The licence file's name in the app's files folder. */
    public static final String LICENSE_FILE = "license.json";
    private static final int LIVENESS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File licence = new File(getFilesDir(), LICENSE_FILE);
        // init answers through the listener, so the scan screen is started from onSuccess and not
        // right after this call returns.
        OzLivenessSDK.INSTANCE.init(getApplicationContext(),
                Collections.singletonList(new LicenseSource.LicenseFilePath(licence.getPath())),
                new StatusListener<LicensePayload>() {
                    @Override
                    public void onSuccess(LicensePayload result) {
                        startActivityForResult(OzLivenessSDK.INSTANCE.createStartIntent(Collections.singletonList(OzAction.Scan)), LIVENESS_REQUEST);
                    }

                    @Override
                    public void onError(@NonNull OzException error) {
                        close(error.getMessage());
                    }

                    @Override
                    public void onStatusChanged(@Nullable String status) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The media list may be null; it is treated as empty, so the loop below finds no image.
        List<OzAbstractMedia> media = OzLivenessSDK.INSTANCE.getResultFromIntent(data);
        String bestShot = null;
        for (OzAbstractMedia item : media != null ? media : Collections.<OzAbstractMedia>emptyList()) {
            // Keeps the first non-null image path; later items only fill in while none has been
            // found.
            if (bestShot == null) bestShot = item.getImagePath();
        }
        // decodeFile gives null for a file it cannot read or decode, which is handled the same as
        // having no image.
        Bitmap photo = bestShot != null ? BitmapFactory.decodeFile(bestShot) : null;
        if (photo == null) {
            // With no photo, the SDK's error text is shown if there is one; a null message just
            // closes the screen.
            close(OzLivenessSDK.INSTANCE.getErrorFromIntent(data));
        } else if (getSharedPreferences("faceRecogniton", MODE_PRIVATE).getBoolean("isStartAttendance", false)) {
            sendAttendance(photo);
        } else {
            String output = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(output.replace("file://", ""))) {
                // PNG is lossless, so the quality argument 100 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Finishes whether or not the write succeeded.
            finish();
        }
    }

    /** Shows the message (if any) and closes the screen. */
    private void close(String message) {
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Builds the attendance form from the photo and the stored settings and posts it on OkHttp's
     * background thread. UI work from the callbacks is sent back with runOnUiThread.
     */
    private void sendAttendance(Bitmap photo) {
        SharedPreferences sharedPref = getSharedPreferences("faceRecogniton", MODE_PRIVATE);
        Map<String, Object> formBody = new HashMap<>();
        formBody.put("employeeId", ".");
        // The photo travels as the string ImageUtil makes from the bitmap.
        formBody.put("photo", ImageUtil.convertBitmapToString(photo));
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("pAttendanceRecordId", sharedPref.getString("attendanceRecordId", ""));
        // The clock type is sent only when "inOutMethod" is on; otherwise the parameter is an
        // empty string.
        queryParams.put("pClockType", sharedPref.getBoolean("inOutMethod", false) ? sharedPref.getString("clockType", "0") : "");
        queryParams.put("pClockEvent", sharedPref.getString("clockEvent", ""));
        // Stored as a float and sent in its string form, e.g. 5.5 gives "5.5" and the default
        // gives "0.0".
        queryParams.put("pTZ", String.valueOf(sharedPref.getFloat("offsetInHours", 0.0f)));
        queryParams.put("pLocationId", sharedPref.getString("locationId", ""));
        NetworkRequest networkRequest = new NetworkRequest(this);
        new OkHttpClient().newCall(networkRequest.postRequest("api/Attendance/FR", formBody, queryParams, true, false)).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure closes the screen and shows the exception's message.
                runOnUiThread(() -> close(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String message;
                try {
                    // An empty or missing body makes JSONObject throw, and the catch below turns
                    // that into the shown message.
                    JSONObject answer = new JSONObject(response.body() != null ? response.body().string() : "");
                    JSONObject data = answer.getBoolean("success") ? answer.getJSONObject("data") : null;
                    // On success the text starts on a new line, e.g. "\nE7 - employee name";
                    // otherwise the first server error is shown.
                    message = data != null ? "\n" + data.getString("employeeId") + " - " + data.getString("employeeName")
                            : answer.getJSONArray("errors").getString(0);
                } catch (Exception e) {
                    message = e.getMessage();
                }
                // Copied into an effectively final local so the lambda can use it.
                String shown = message;
                runOnUiThread(() -> {
                    DialogUtil dialogUtil = new DialogUtil(ZenmeBexActivity.this);
                    dialogUtil.showDialog(shown, "", false, true, false, true, 0.3f, false, "RESULT_DIALOG");
                    // The result stays up for 2000 ms; finish goes through runOnUiThread so it
                    // runs on the main thread whichever thread the timeout uses.
                    GeneralUtil.setTimeout(() -> {
                        dialogUtil.dismissDialog(ZenmeBexActivity.this);
                        runOnUiThread(ZenmeBexActivity.this::finish);
                    }, 2000);
                });
            }
        });
    }
}
