/*
 * Runs a kiosk camera screen with live face detection in one of two modes, picked by the stored
 * "isStartAttendance" flag. In attendance mode it offers in/out buttons and a lock that only an
 * OTP can undo, and it limits the camera to up to four daily time windows. In registration mode
 * the button simply finishes the activity. start() inflates the layout and wires the listeners,
 * and onConfigurationChanged calls it again. createCameraSource and startCameraSource feed the
 * preview, and a Timer calls handleAttendancePeriod every 6000 ms to resume the camera or hand off
 * to handleBlockingScreen. The "faceRecogniton" preferences, the lock, dialog and blocking flags,
 * and a null cameraSource (meaning "stopped") are the state these paths share.
 */
package com.mellevel.kiosk.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellevel.kiosk.R;
import com.mellevel.kiosk.facerecognition.mlkit.CameraSource;
import com.mellevel.kiosk.facerecognition.mlkit.CameraSourcePreview;
import com.mellevel.kiosk.facerecognition.mlkit.GraphicOverlay;
import com.mellevel.kiosk.facerecognition.mlkit.face.facedetector.FaceDetectorProcessor;
import com.mellevel.kiosk.facerecognition.mlkit.face.facedetector.Globals;
import com.mellevel.kiosk.facerecognition.mlkit.loading.LoadingDialog;
import com.mellevel.kiosk.facerecognition.mlkit.preference.PreferenceUtils;
import com.mellevel.kiosk.facerecognition.mlkit.preference.SettingsActivity;
import com.mellevel.kiosk.request.NetworkRequest;
import com.mellevel.kiosk.utils.DialogUtil;
import com.mellevel.kiosk.utils.GeneralUtil;
import com.google.android.gms.common.annotation.KeepName;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@KeepName
public   final class FaceRecognitionActivity extends AppCompatActivity
    implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

  private static final String FACE_DETECTION = "Face Detection";
  private static final String TAG = "faceRecognitionActivity";
  private static final int PERMISSION_REQUESTS = 1;
  /**
   * A null value is the "camera stopped" marker: pauseCamera, handleBlockingScreen and
   * onConfigurationChanged clear it, and handleAttendancePeriod restarts the camera only when it
   * is null.
   */
  private CameraSource cameraSource = null;
  private CameraSourcePreview preview;
  private GraphicOverlay graphicOverlay;
  @SuppressLint("StaticFieldLeak")
  public static DialogUtil alert;
  private LoadingDialog loading;
  private Dialog dialog;
  /**
   * True only while the OTP dialog is showing; handleAttendancePeriod and onResume then leave the
   * camera stopped behind the dialog.
   */
  private boolean isOTPDialogOpen = false;
  /**
   * Mirrors the "isFRLocked" preference. While true, onBackPressed shows an error instead of
   * leaving, and the capture button starts the OTP unlock.
   */
  private boolean isLocked = false;
  private boolean isStartAttendance = false;
  private String selectedModel = FACE_DETECTION;
  private SharedPreferences sharedPref;
  private Activity faceRecognitionActivity;
  /**
   * Set at the end of handleBlockingScreen so the period dialog and camera stop happen once per
   * blocked span. An in-period tick, onPause, onDestroy and onConfigurationChanged clear it.
   */
  private boolean isBlockingScreen = false;
  /**
   * Only one timer is kept: start() and onResume cancel any existing one before scheduling, and
   * onPause cancels it.
   */
  private Timer timer;
  private DialogUtil dialogUtil;
  private View faceOutlineView;
  /**
   * Read from the "faceOutline" preference (default true) and checked again by startCameraSource
   * and handleAttendancePeriod before showing the outline.
   */
  private boolean faceOutline;
  /**
   * From the "inOutMethod" preference (default false). It decides whether the in/out row is shown
   * or collapsed to zero height.
   */
  private boolean inOutMethod;
  private View lineSeparator;
  private LinearLayout controlLinearLayout;
  private LinearLayout clockTypeLinearLayout;
  /**
   * True between onStart and onStop, readable from other classes through the static field.
   */
  public static boolean active = false;
  private String language;
  /**
   * handleOnFailure sets its face-processing flag back to false once the error dialog times out.
   */
  public Globals globals = new Globals();

  /**
   * Checked selects the front camera and unchecked the back one. The preview is restarted so the
   * change takes effect, and when cameraSource is null only the restart happens.
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Log.e(TAG, "Set facing");
    if (cameraSource != null) {
      if (isChecked) {
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
      } else {
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      }
    }
    preview.stop();
    startCameraSource();
  }

  /**
   * Rebuilds the camera for the chosen item's text. Only "Face Detection" gets a frame processor
   * in createCameraSource, and without camera permission it only asks for it.
   */
  @Override
  public synchronized void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // An item was selected.
    selectedModel = parent.getItemAtPosition(pos).toString();
    Log.e(TAG, "Selected model: " + selectedModel);
    preview.stop();
    if (allPermissionsGranted()) {
      createCameraSource(selectedModel);
      startCameraSource();
    } else {
      getRuntimePermissions();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing.
  }

  /**
   * Only the camera permission is checked, so "all" here means that one permission.
   */
  private boolean allPermissionsGranted() {

    return isPermissionGranted(FaceRecognitionActivity.this);
  }

  @Override
  @SuppressLint("ResourceAsColor")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every preference in this class comes from this one private file. isStartAttendance is read
    // only here, so a later start() from onConfigurationChanged keeps the same mode.
    sharedPref = getSharedPreferences("faceRecogniton", Context.MODE_PRIVATE);
    isStartAttendance = sharedPref.getBoolean("isStartAttendance", false);
    // An empty language matches none of the switch cases below, so the default strings stay.
    language = sharedPref.getString("language", "");

    loading = new LoadingDialog(this);

    start();
  }

  /**
   * Builds the whole screen. onCreate calls it, and so does onConfigurationChanged after a full
   * teardown. Each call re-reads the preferences, replaces the content view and re-binds every
   * listener. The one editor created here is shared by the button lambdas.
   */
  public void start(){
    faceRecognitionActivity = this;
    SharedPreferences.Editor editor = sharedPref.edit();

    int orientation = GeneralUtil.getOrientation(getApplicationContext());
    Window window = getWindow();

    // The status bar colour only applies when the translucent-status flag is off and the window
    // draws the system bar backgrounds, so both flags are set first.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    // finally change the color
    window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));

    if (isStartAttendance) {
      String codePushVersion =
          sharedPref.getString("codePushVersion", "");
      // Attendance layouts: landscape with the large screen-size bucket gets the tablet landscape
      // layout, any other landscape gets the small one, and portrait always gets a single layout.
      setContentView(
          orientation == Configuration.ORIENTATION_LANDSCAPE
              ? (getResources().getConfiguration().screenLayout
              & Configuration.SCREENLAYOUT_SIZE_MASK)
              == Configuration.SCREENLAYOUT_SIZE_LARGE
              // tablet device
              ? R.layout.attendance_face_recognition_lanscape
              // phone
              : R.layout.attendance_face_recognition_landscape_small
              // Portrait
              : R.layout.attendance_face_recognition);
      // setLabelValue looks views up by id, so it must run after setContentView.
      setLabelValue();

      ImageView backButton = findViewById(R.id.back_button);
      backButton.setOnClickListener(
          v -> {
            FaceRecognitionActivity.this.onBackPressed();
          });

      String clockEvent = sharedPref.getString("clockEvent", "");

      TextView titleTextView = findViewById(R.id.title_text_view);
      TextView versionTextView = findViewById(R.id.version_text_view);

      titleTextView.setText(clockEvent);

      NetworkRequest networkRequest = new NetworkRequest(FaceRecognitionActivity.this);
      // Any base URL other than the single production address is labelled TESTING in the version
      // line.
      String environment =
          networkRequest.getBaseUrl().equals("https://kiosk.example/")
              ? "PROD"
              : "TESTING";
      GeneralUtil.log("environment", networkRequest.getBaseUrl());
      String versionName = GeneralUtil.getVersionName(getApplicationContext());

      // With versionName "2.1", the production URL and an empty codePushVersion, this gives "Ver
      // 2.1 PROD ()".
      String versionString =
          "Ver " +
              versionName +
              " " +
              environment +
              " " +
              "(" + codePushVersion + ")";
      Log.e("versionString", versionString);
      versionTextView.setText(versionString);

      TextView backTextView = findViewById(R.id.back_text_view);

      backTextView.setOnClickListener(
          v -> {
            FaceRecognitionActivity.this.onBackPressed();
          });

      LinearLayout headerContainer = findViewById(R.id.headerContainer);
      // The back arrow and its text both get the same larger hit area within the header, so either
      // one reaches onBackPressed.
      GeneralUtil.expandTouchArea(headerContainer, backButton, 100);
      GeneralUtil.expandTouchArea(headerContainer, backTextView, 100);
    } else {
      // Registration mode picks among four layouts, crossing orientation with
      // GeneralUtil.isScreenLarge.
      boolean isTabletScreen = GeneralUtil.isScreenLarge(getApplicationContext());
      setContentView(
          orientation == Configuration.ORIENTATION_LANDSCAPE
              ? isTabletScreen
              // tablet device
              ? R.layout.face_registration_landscape
              // phone
              : R.layout.face_registration_landscape_small
              // Portrait
              : isTabletScreen
              // tablet device
              ? R.layout.face_registration
              // phone
              : R.layout.face_registration_portrait_small);
    }
    // These ids must exist in every layout above, because the code after this point uses them in
    // both modes.
    preview = findViewById(R.id.preview_view);

    graphicOverlay = findViewById(R.id.graphic_overlay);

    ToggleButton facingSwitch = findViewById(R.id.facing_switch);
    // The activity itself handles the toggle, through onCheckedChanged.
    facingSwitch.setOnCheckedChangeListener(this);

    ImageView settingsButton = findViewById(R.id.settings_button);
    settingsButton.setOnClickListener(
        v -> {
          Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
          intent.putExtra(
              "extra_launch_source", SettingsActivity.LaunchSource.LIVE_PREVIEW);
          startActivity(intent);
        });

    Button capture = findViewById(R.id.btn_capture);
    Button btnin = findViewById(R.id.btn_in);
    Button btnout = findViewById(R.id.btn_out);
    lineSeparator = findViewById(R.id.lineSeparator);

    // The lock state, layout options and email are re-read on every start(), so they pick up
    // values saved since the last call. The email is later used both as the sign-in value and as
    // the OTP auth name.
    isLocked = sharedPref.getBoolean("isFRLocked", false);
    inOutMethod = sharedPref.getBoolean("inOutMethod", false);
    faceOutline = sharedPref.getBoolean("faceOutline", true);
    String email = sharedPref.getString("email", "");
    clockTypeLinearLayout = findViewById(R.id.clock_type);
    controlLinearLayout = findViewById(R.id.control);
    ViewGroup.LayoutParams controlLayoutParams = controlLinearLayout.getLayoutParams();
    faceOutlineView = findViewById(R.id.face_outline);

    // When on, the outline width is sized to the orientation and screen type.
    if (faceOutline) {
      faceOutlineView.setVisibility(View.VISIBLE);
      handleFaceOutline();
    } else {
      faceOutlineView.setVisibility(View.INVISIBLE);
    }
    if (isStartAttendance) {

      if (inOutMethod) {
        controlLinearLayout.setVisibility(View.VISIBLE);
        clockTypeLinearLayout.setVisibility(View.VISIBLE);
      } else {
        // Hiding alone keeps the space, so the height is also set to 0 to collapse the row. The
        // changed params are applied at the end of the attendance branch.
        controlLinearLayout.setVisibility(View.INVISIBLE);
        clockTypeLinearLayout.setVisibility(View.INVISIBLE);
        lineSeparator.setVisibility(View.INVISIBLE);
        controlLayoutParams.height = 0;
      }

      // The In button writes clockType "0" and the Out button writes "1". Each swaps the filled
      // and white backgrounds and text colours so only the chosen button looks active. Nothing
      // here sets an initial selection.
      btnin.setOnClickListener(
          v -> {
            btnin.setBackground(
                ContextCompat.getDrawable(
                    getApplicationContext(),
                    R.drawable.rounded_button));
            btnout.setBackground(
                ContextCompat.getDrawable(
                    getApplicationContext(),
                    R.drawable.rounded_button_white_background));
            btnin.setTextColor(Color.parseColor("#FFFFFF"));
            btnout.setTextColor(Color.parseColor("#3060ac"));

            editor.putString("clockType", "0");
            editor.apply();
          });

      btnout.setOnClickListener(
          v -> {
            btnin.setBackground(
                ContextCompat.getDrawable(
                    getApplicationContext(),
                    R.drawable.rounded_button_white_background));
            btnout.setBackground(
                ContextCompat.getDrawable(
                    getApplicationContext(),
                    R.drawable.rounded_button));
            btnin.setTextColor(Color.parseColor("#3060ac"));
            btnout.setTextColor(Color.parseColor("#FFFFFF"));

            editor.putString("clockType", "1");
            editor.apply();
          });

      // The lock button shows the label for the opposite action: Unlock while locked, Lock
      // otherwise. The language switch then swaps in a localized string.
      capture.setText(
          isLocked
              ? getString(R.string.unlock)
              : getString(R.string.lock));
      switch (language) {
        case "zh-Hans":
          capture.setText(
              isLocked
                  ? getString(R.string.unlockCHS)
                  : getString(R.string.lockCHS));
          break;
        case "zh-Hant":
          capture.setText(
              isLocked
                  ? getString(R.string.unlockCHT)
                  : getString(R.string.lockCHT));
          break;
        case "id-ID":
          capture.setText(
              isLocked
                  ? getString(R.string.unlockID)
                  : getString(R.string.lockID));
          break;
      }

      // Already on the main thread, so this runs the period check at once. The timer below checks
      // again at delay 0 from its own thread.
      runOnUiThread(this::handleAttendancePeriod);

      // The first check runs at once and then every 6000 ms, on the Timer thread. A timer from an
      // earlier start() is cancelled first.
      if (timer != null) {
        timer.cancel();
      }
      timer = new Timer();
      timer.scheduleAtFixedRate(
          new TimerTask() {
            @Override
            public void run() {
              // Check if the current time is within the specified time period.
              FaceRecognitionActivity.this.handleAttendancePeriod();
            }
          },
          0, // Delay in milliseconds before task is to be executed.
          6000); // Time in milliseconds between successive task executions.

      capture.setOnClickListener(
          v -> {
            // Locking only saves the flag and relabels the button. Unlocking stops the camera,
            // asks the server to send an OTP, and opens the OTP dialog.
            if (!isLocked) {
              isLocked = true;
              editor.putBoolean("isFRLocked", true);
              editor.apply();
              capture.setText(getString(R.string.unlock));
              switch (language) {
                case "zh-Hans":
                  capture.setText(getString(R.string.unlockCHS));
                  break;
                case "zh-Hant":
                  capture.setText(getString(R.string.unlockCHT));
                  break;
                case "id-ID":
                  capture.setText(getString(R.string.unlockID));
                  break;
              }
            } else {
              Log.e("stop", "camera");
              // stop camera
              Handler handler = new Handler(Looper.getMainLooper());

              // The stop is posted to the main looper, so it runs after this click handler
              // returns.
              handler.post(
                      () -> {
                        preview.release();
                        pauseCamera();
                      });

              // request OTP
              NetworkRequest networkRequest =
                  new NetworkRequest(FaceRecognitionActivity.this);
              // The sign-in call only triggers the OTP. Its response is only logged, and the
              // dialog below opens whatever the call returns.
              HashMap<String, Object> signInBody =
                  new HashMap<String, Object>() {
                    {
                      put("value", email);
                    }
                  };
              Request request =
                  networkRequest.postRequest("api/Auth/SignIn", signInBody, null, true, true);
              OkHttpClient client = new OkHttpClient();
              // define callback to process API response
              client
                  .newCall(request)
                  .enqueue(
                      new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                          Log.e("failure Response", String.valueOf(e.getMessage()));
                          // On a network failure, the offline dialog shows for 2000 ms while the
                          // OTP dialog stays open.
                          handleOnFailure(true, 2000);
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) {
                          Log.e("message", String.valueOf(response));
                          try {

                            String jsonData =
                                response.body() != null ? response.body().string() : "";
                            Log.e("jsonData", jsonData);
                          } catch (IOException e) {
                            Log.e("error", String.valueOf(e));
                            e.printStackTrace();
                          }
                        }
                      });

              // show OTP dialog
              dialog = new Dialog(FaceRecognitionActivity.this);
              // Not cancelable, so only the back arrow or a successful unlock closes it.
              dialog.setCancelable(false);
              dialog.setContentView(
                  orientation == Configuration.ORIENTATION_LANDSCAPE
                      ? R.layout.otp_dialog_landscape
                      // Portrait
                      : R.layout.otp_dialog);
              dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
              EditText otpEditText = dialog.findViewById(R.id.otpEditText);
              TextView errorMessageText = dialog.findViewById(R.id.errorMessageText);
              ImageView backwardButton = dialog.findViewById(R.id.backwardButton);
              TextView otpLabel = dialog.findViewById(R.id.textView3);
              window.setGravity(Gravity.CENTER);
              // The label says "Email" when the stored value passes isValidEmail, and "SMS"
              // otherwise.
              String hintText =
                  "OTP (" + (GeneralUtil.isValidEmail(email) ? "Email" : "SMS") + ")";

              otpLabel.setText(hintText);
              otpEditText.setHint(hintText);
              // Focus moves the prompt from the hint to the label above the field, and losing
              // focus moves it back, giving a floating-label effect.
              otpEditText.setOnFocusChangeListener(
                  (v1, hasFocus) -> {
                    if (!hasFocus) {
                      otpEditText.setHint(hintText);
                      otpLabel.setVisibility(View.INVISIBLE);
                    } else {
                      otpEditText.setHint("");
                      otpLabel.setVisibility(View.VISIBLE);
                    }
                  });

              TextWatcher textWatcher =
                  new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                        CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {

                      Log.e("length", String.valueOf(s.length()));
                      // Submits as soon as the text is exactly 4 characters. A 5th character does
                      // not resend, but deleting back to 4 sends again. The submit button calls
                      // the same method at any length.
                      if (s.length() == 4) {
                        handleUnlock(email, networkRequest, otpEditText, capture, errorMessageText);
                      }
                    }
                  };

              otpEditText.addTextChangedListener(textWatcher);

              // Closing with the back arrow keeps the lock on; it only clears the open flag and
              // restarts the camera on the main looper.
              backwardButton.setOnClickListener(
                  v1 -> {
                    if (dialog != null) {
                      dialog.dismiss();
                    }
                    isOTPDialogOpen = false;

                    Handler handle = new Handler(Looper.getMainLooper());

                    handle.post(
                            () -> {
                              continueCamera();
                            });
                  });

              // The dialog is 90% of the screen width and 45% of its height, or 60% in landscape.
              // On a 1080×1920 portrait screen that gives 972×864.
              int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
              int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.45);
              if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
              }

              dialog.getWindow().setLayout(width, height);

              TextView unlockTextView = dialog.findViewById(R.id.unlock_textview);

              Button btnSubmit = dialog.findViewById(R.id.btn_submit);
              switch (language) {
                case "zh-Hans":
                  unlockTextView.setText(getString(R.string.unlockCHS));
                  btnSubmit.setText(getString(R.string.submitCHS));
                  break;
                case "zh-Hant":
                  unlockTextView.setText(getString(R.string.unlockCHT));
                  btnSubmit.setText(getString(R.string.submitCHT));
                  break;
                case "id-ID":
                  unlockTextView.setText(getString(R.string.unlockID));
                  btnSubmit.setText(getString(R.string.submitID));
                  break;
              }

              btnSubmit.setOnClickListener(
                  v1 ->
                      handleUnlock(email, networkRequest, otpEditText, capture, errorMessageText));

              // When the activity is finishing the dialog is not shown, and isOTPDialogOpen stays
              // false so period checks can still restart the camera.
              if (!isFinishing()) {
                dialog.show();
                isOTPDialogOpen = true;
              }
            }

            Log.e("click isLocked", String.valueOf(isLocked));
          });

      // Applies the height change made above when the in/out row is collapsed.
      controlLinearLayout.setLayoutParams(controlLayoutParams);
    } else {

      capture.setText(getString(R.string.capture));
      switch (language) {
        case "zh-Hans":
          capture.setText(getString(R.string.captureCHS));
          break;
        case "zh-Hant":
          capture.setText(getString(R.string.captureCHT));
          break;
        case "id-ID":
          capture.setText(getString(R.string.captureID));
          break;
      }

      // In registration mode capture just closes the activity, with no result set here.
      capture.setOnClickListener(v -> finish());
    }
    // Without permission this only asks, and the source is built later in
    // onRequestPermissionsResult. In attendance mode the preview is not started here; onResume's
    // startCameraSource starts it after the source is created.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA}, 11);
    } else {
      createCameraSource(selectedModel);

      if (!isStartAttendance) startCameraSource();
    }
  }

  /**
   * Sets the outline width: half the screen width for a tablet in landscape, two fifths for a
   * phone in landscape, and the full parent width in portrait. A 2000 px landscape phone gives
   * (2000/5)*2 = 800. The division truncates first, so 1001 px gives 400.
   */
  private void handleFaceOutline() {

    // Face Outline config
    int orientation = GeneralUtil.getOrientation(getApplicationContext());

    ViewGroup.MarginLayoutParams faceOutlineLayoutParams =
        (ViewGroup.MarginLayoutParams) faceOutlineView.getLayoutParams();
    faceOutlineLayoutParams.width =
        orientation == Configuration.ORIENTATION_LANDSCAPE
            ? GeneralUtil.isTabletScreen(FaceRecognitionActivity.this)
            ? getApplicationContext().getResources().getDisplayMetrics().widthPixels / 2
            : ((getApplicationContext().getResources().getDisplayMetrics().widthPixels / 5) * 2)
            // Portrait
            : ViewGroup.LayoutParams.MATCH_PARENT;
    faceOutlineView.setLayoutParams(faceOutlineLayoutParams);
  }

  /**
   * Runs on the main thread and, every 6000 ms, on the Timer thread, which is why all view changes
   * are posted to the main looper. Each window is two HHmm integers, and -1 marks an unset end. If
   * no window is fully set, nothing happens at all.
   */
  public void handleAttendancePeriod() {
    int firstStartPeriod =
        Integer.parseInt(sharedPref.getString("firstStartPeriod", "-1"));
    int firstEndPeriod =
        Integer.parseInt(sharedPref.getString("firstEndPeriod", "-1"));
    int secondStartPeriod =
        Integer.parseInt(sharedPref.getString("secondStartPeriod", "-1"));
    int secondEndPeriod =
        Integer.parseInt(sharedPref.getString("secondEndPeriod", "-1"));
    int thirdStartPeriod =
        Integer.parseInt(sharedPref.getString("thirdStartPeriod", "-1"));
    int thirdEndPeriod =
        Integer.parseInt(sharedPref.getString("thirdEndPeriod", "-1"));
    int fourthStartPeriod =
        Integer.parseInt(sharedPref.getString("fourthStartPeriod", "-1"));
    int fourthEndPeriod =
        Integer.parseInt(sharedPref.getString("fourthEndPeriod", "-1"));

    // Locale.US keeps the digits ASCII so parseInt can read them. HHmm is 24-hour, so 09:05 gives
    // "0905", which parses to 905.
    DateFormat dateFormat = new SimpleDateFormat("HHmm", Locale.US);

// Get the current date
    Calendar calendar = Calendar.getInstance();
    Date currentDate = calendar.getTime();

    int currentTime = Integer.parseInt(dateFormat.format(currentDate));

    if ((firstStartPeriod != -1 && firstEndPeriod != -1)
        || (secondStartPeriod != -1 && secondEndPeriod != -1)
        || (thirdStartPeriod != -1 && thirdEndPeriod != -1)
        || (fourthStartPeriod != -1 && fourthEndPeriod != -1)) {

      // && binds tighter than ||, so each window is tested as its own group. Both bounds are
      // inclusive: a 0900–1730 window matches 900 through 1730, while 859 falls through to
      // handleBlockingScreen. A window whose start is later than its end matches no time.
      if ((firstStartPeriod != -1 && firstEndPeriod != -1)
          && firstStartPeriod <= currentTime
          && currentTime <= firstEndPeriod
          || (secondStartPeriod != -1 && secondEndPeriod != -1)
          && secondStartPeriod <= currentTime
          && currentTime <= secondEndPeriod
          || (thirdStartPeriod != -1 && thirdEndPeriod != -1)
          && thirdStartPeriod <= currentTime
          && currentTime <= thirdEndPeriod
          || (fourthStartPeriod != -1 && fourthEndPeriod != -1)
          && fourthStartPeriod <= currentTime
          && currentTime <= fourthEndPeriod) {
        // continue camera
        Handler handle = new Handler(Looper.getMainLooper());

        handle.post(
            () -> {
              if (dialogUtil == null) {
                dialogUtil = new DialogUtil(this);
              }
              // The camera is restarted only if blocking had nulled cameraSource, so repeated
              // ticks inside a period do not recreate it, and not behind the OTP dialog.
              if (this.cameraSource == null && !isOTPDialogOpen) {
                continueCamera();
              }
              if (faceOutline) {
                faceOutlineView.setVisibility(View.VISIBLE);
              }
              // Dismissed on every in-period tick, which closes the attendance-period dialog once
              // the time re-enters a window.
              dialogUtil.dismissDialog(faceRecognitionActivity);

              isBlockingScreen = false;

              if (inOutMethod) {
                // Undoes the zero height that handleBlockingScreen set, but only when the in/out
                // method is on.
                controlLinearLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                controlLinearLayout.setVisibility(View.VISIBLE);
                clockTypeLinearLayout.setVisibility(View.VISIBLE);
                lineSeparator.setVisibility(View.VISIBLE);
              }
            });
      } else {

        // stop the process
        handleBlockingScreen();
      }
    }
  }

  /**
   * Runs when the current time is outside every set period. It hides the outline and the in/out
   * controls, lists the set periods in a dialog and stops the camera. The outline and the controls
   * are hidden through runOnUiThread because the caller may be the Timer thread.
   */
  public void handleBlockingScreen() {

    // hide face outline
    runOnUiThread(
            () -> {
              // Looked up again by id because start() may have replaced the layout since the field
              // was set.
              faceOutlineView = findViewById(R.id.face_outline);
              faceOutlineView.setVisibility(View.INVISIBLE);
            });

    // Read as strings this time so they can be shown as HH:mm. Unset slots are the literal "-1".
    String firstStartPeriodString =
        sharedPref.getString("firstStartPeriod", "-1");
    String firstEndPeriodString =
        sharedPref.getString("firstEndPeriod", "-1");
    String secondStartPeriodString =
        sharedPref.getString("secondStartPeriod", "-1");
    String secondEndPeriodString =
        sharedPref.getString("secondEndPeriod", "-1");

    String thirdStartPeriodString =
        sharedPref.getString("thirdStartPeriod", "-1");
    String thirdEndPeriodString =
        sharedPref.getString("thirdEndPeriod", "-1");

    String fourthStartPeriodString =
        sharedPref.getString("fourthStartPeriod", "-1");
    String fourthEndPeriodString =
        sharedPref.getString("fourthEndPeriod", "-1");

    Log.e("firstStartPeriod", firstStartPeriodString);
    // an unset period ("-1") is too short to split into hours and minutes
    if (firstStartPeriodString.length() >= 4) {
      Log.e("firstStartPeriodString", firstStartPeriodString.substring(0, 2));
      Log.e("firstStartPeriodString2", firstStartPeriodString.substring(2, 4));
    }

    // This English heading stays unless the language matches one of the cases below.
    String dialogMessage = "Attendance Period \n\n";

    int orientation = GeneralUtil.getOrientation(getApplicationContext());

    switch (language) {
      case "zh-Hans":
        dialogMessage = getString(R.string.attendancePeriodCHS) + "\n\n";
        break;
      case "zh-Hant":
        dialogMessage = getString(R.string.attendancePeriodCHT) + "\n\n";
        break;
      case "id-ID":
        dialogMessage = getString(R.string.attendancePeriodID) + "\n\n";

        break;
    }

    Log.e("language", language + " " + dialogMessage);

    // Collapsing the control row to zero height runs only in attendance mode.
    // handleAttendancePeriod restores it when the in/out method is on.
    if (isStartAttendance) {
      runOnUiThread(
          () -> {
            lineSeparator.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = controlLinearLayout.getLayoutParams();
            controlLinearLayout.setVisibility(View.INVISIBLE);
            clockTypeLinearLayout.setVisibility(View.INVISIBLE);
            params.height = 0;
          });
    }
    // Each set value must have at least 4 characters. For example, "0830" and "1200" produce the
    // line "08:30 - 12:00". Unset windows are left out.
    if (!firstStartPeriodString.equals("-1") && !firstEndPeriodString.equals("-1")) {
      dialogMessage +=
          firstStartPeriodString.substring(0, 2)
              + ":"
              + firstStartPeriodString.substring(2, 4)
              + " - "
              + firstEndPeriodString.substring(0, 2)
              + ":"
              + firstEndPeriodString.substring(2, 4)
              + "\n";
    }
    if (!secondStartPeriodString.equals("-1") && !secondEndPeriodString.equals("-1")) {
      dialogMessage +=
          secondStartPeriodString.substring(0, 2)
              + ":"
              + secondStartPeriodString.substring(2, 4)
              + " - "
              + secondEndPeriodString.substring(0, 2)
              + ":"
              + secondEndPeriodString.substring(2, 4)
              + "\n";
    }
    if (!thirdStartPeriodString.equals("-1") && !thirdEndPeriodString.equals("-1")) {
      dialogMessage +=
          thirdStartPeriodString.substring(0, 2)
              + ":"
              + thirdStartPeriodString.substring(2, 4)
              + " - "
              + thirdEndPeriodString.substring(0, 2)
              + ":"
              + thirdEndPeriodString.substring(2, 4)
              + "\n";
    }
    if (!fourthStartPeriodString.equals("-1") && !fourthEndPeriodString.equals("-1")) {
      dialogMessage +=
          fourthStartPeriodString.substring(0, 2)
              + ":"
              + fourthStartPeriodString.substring(2, 4)
              + " - "
              + fourthEndPeriodString.substring(0, 2)
              + ":"
              + fourthEndPeriodString.substring(2, 4)
              + "\n";
    }

    // The dialog and the camera stop happen only on the first blocked call. The flag is set
    // outside this check, so later timer ticks rebuild the message but skip this block.
    if (!isBlockingScreen) {
      String finalDialogMessage = dialogMessage;
      runOnUiThread(
          () -> {
            // A new DialogUtil replaces the field, so the in-period branch of
            // handleAttendancePeriod dismisses this same dialog.
            dialogUtil = new DialogUtil(faceRecognitionActivity);
            dialogUtil.showDialog(
                finalDialogMessage,
                "",
                true,
                false,
                false,
                true,
                orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? 0.6f
                    : 0.38f,
                true,
                "ATTENDANCE_PERIOD_DIALOG");

            // stop camera
            new Handler(Looper.getMainLooper())
                .post(
                    () -> {
                      // cameraSource is nulled last so that the next in-period check sees null and
                      // calls continueCamera.
                      preview.release();
                      pauseCamera();
                      cameraSource = null;
                    });
          });
    }
    isBlockingScreen = true;
  }

  @Override
  public void onResume() {
    super.onResume();

    Log.e(TAG, "onResume");
    // Nothing restarts while the OTP dialog or the blocking screen is up. startCameraSource at the
    // end still runs, and with a null source it only resets the outline.
    if (!isOTPDialogOpen && !isBlockingScreen) {
      createCameraSource(selectedModel);

      // This local copy shadows the field and re-reads the preference on each resume.
      boolean isStartAttendance =
          sharedPref.getBoolean("isStartAttendance", false);
      if (isStartAttendance) {
        handleAttendancePeriod();

        // onPause cancels the timer, and a cancelled java.util.Timer cannot accept new tasks, so a
        // fresh one is created here, after cancelling the one start() made.
        if (timer != null) {
          timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(
            new TimerTask() {
              @Override
              public void run() {
                // Check if the current time is within the specified time period.
                handleAttendancePeriod();
              }
            },
            0, // Delay in milliseconds before task is to be executed.
            6000); // Time in milliseconds between successive task executions.

      }
    }

    startCameraSource();
  }

  /**
   * Localizes the attendance-mode labels. Registration mode and any unmatched language keep the
   * layout's own text.
   */
  public void setLabelValue() {

    TextView label = findViewById(R.id.texViewFaceRecognitionLabel);
    TextView attendanceLabel = findViewById(R.id.text_view_attendance_label);
    TextView backLabel = findViewById(R.id.back_text_view);
    Button captureLabel = findViewById(R.id.btn_capture);
    Button btnin = findViewById(R.id.btn_in);
    Button btnout = findViewById(R.id.btn_out);

    if (sharedPref.getBoolean("isStartAttendance", false)) {
      switch (language) {
        case "zh-Hans":
          label.setText(getString(R.string.faceRecognitionCHS));
          attendanceLabel.setText(getString(R.string.attendanceCHS));
          backLabel.setText(getString(R.string.backCHS));
          captureLabel.setText(getString(R.string.lockCHS));
          btnin.setText(getString(R.string.LBL_InCHS));
          btnout.setText(getString(R.string.LBL_OutCHS));
          break;
        case "zh-Hant":
          label.setText(getString(R.string.faceRecognitionCHT));
          attendanceLabel.setText(getString(R.string.attendanceCHT));
          backLabel.setText(getString(R.string.backCHT));
          captureLabel.setText(getString(R.string.lockCHT));
          btnin.setText(getString(R.string.LBL_InCHT));
          btnout.setText(getString(R.string.LBL_OutCHT));
          break;
        case "id-ID":
          label.setText(getString(R.string.faceRecognitionID));
          attendanceLabel.setText(getString(R.string.attendanceID));
          backLabel.setText(getString(R.string.backID));
          captureLabel.setText(getString(R.string.lockID));
          btnin.setText(getString(R.string.LBL_InID));
          btnout.setText(getString(R.string.LBL_OutID));
          break;
      }
    }
  }

  /**
   * createCameraSource keeps an existing source and only replaces its processor, so this restarts
   * the preview either way.
   */
  public void continueCamera() {
    createCameraSource(selectedModel);
    startCameraSource();
  }

  @Override
  public void  onDestroy() {
    super.onDestroy();

    // Both flags are cleared and any DialogUtil dialog is dismissed before the camera release
    // check.
    isOTPDialogOpen = false;
    isBlockingScreen = false;
    if (dialogUtil != null){
      dialogUtil.dismissDialog(faceRecognitionActivity);
    }

    Log.e(TAG, "onDestroy");
    if (!isFinishing() && !isDestroyed()) {
      if (cameraSource != null) {
        cameraSource.release();
      }
    }
  }

  /**
   * Shows the offline error after cancelling any locked-screen alert. After the timeout it closes
   * the error, optionally closes the loading spinner, and marks face processing as finished. A
   * timeout of 0 or less becomes 1 ms.
   */
  public void handleOnFailure(boolean dismissLoading, int timeout) {

    runOnUiThread(
        () -> {
          if (alert != null) {
            alert.cancelDialog();
          }
          String errorMessage =
              getApplicationContext().getString(R.string.MOBILE_Offline);

          switch (language) {
            case "zh-Hans":
              errorMessage =
                  getApplicationContext().getString(R.string.MOBILE_OfflineCHS);
              break;
            case "zh-Hant":
              errorMessage =
                  getApplicationContext().getString(R.string.MOBILE_OfflineCHT);
              break;
            case "id-ID":
              errorMessage =
                  getApplicationContext().getString(R.string.MOBILE_OfflineID);

              break;
          }
          dialogUtil = new DialogUtil(this);
          dialogUtil.showDialog(
              errorMessage,
              "",
              false,
              true,
              false,
              true,
              0.3f,
              false,
              "ERROR_DIALOG");

          GeneralUtil.setTimeout(
              () -> {
                if (dialogUtil != null) {
                  dialogUtil.dismissDialog(faceRecognitionActivity);
                }
                if (dismissLoading) {
                  if (loading != null) {
                    loading.dismissDialog();
                  }
                }

                globals.setIsFaceProcessing(false);
              },
              timeout > 0 ? timeout : 1);
        });
  }

  /**
   * Sends the typed OTP to api/Auth/Authorize, with the stored email in the "pAuthName" query
   * parameter. OkHttp calls back on a background thread, so view changes go through runOnUiThread.
   */
  private void handleUnlock(
      String email,
      NetworkRequest networkRequest,
      EditText otpInput,
      Button capture,
      TextView errorMessageText) {
    // Each call makes a new spinner in the loading field, and every branch of the callback
    // dismisses that field.
    loading = new LoadingDialog(faceRecognitionActivity);
    loading.startLoadingDialog();
    // fetch api verify OTP

    HashMap<String, Object> queryParams =
        new HashMap<String, Object>() {
          {
            put("pAuthName", email);
          }
        };

    HashMap<String, Object> data =
        new HashMap<String, Object>() {
          {
            put("value", String.valueOf(otpInput.getText()));
          }
        };

    Log.e("otp", String.valueOf(data));
    // The OTP travels in the request body and the email travels as a query parameter.
    Request request = networkRequest.postRequest("api/Auth/Authorize", data, queryParams, true, true);
    OkHttpClient client = new OkHttpClient();
    // define callback to process API response
    client
        .newCall(request)
        .enqueue(
            new Callback() {
              @Override
              public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("failure Response", String.valueOf(e.getMessage()));
                handleOnFailure(true, 2000);
              }

              @Override
              public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.e("onResponse", response + String.valueOf(data));
                try {

                  String jsonData = response.body() != null ? response.body().string() : "";
                  // The reply must be JSON with a boolean "success". A body that is not JSON or
                  // lacks the field throws, and the catch at the end only logs it and closes the
                  // spinner.
                  JSONObject responseDataJson = new JSONObject(jsonData);
                  boolean success = responseDataJson.getBoolean("success");

                  if (success) {
                    // On success the lock is cleared in both the preference and the field, and the
                    // dialog is closed. All Set-Cookie header values are then joined with no
                    // separator and stored through setCookie.
                    networkRequest.setIsExpired(false);

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isFRLocked", false);
                    editor.apply();
                    isLocked = false;
                    if (dialog != null) {
                      dialog.dismiss();
                    }
                    List<String> cookieList = response.headers().values("Set-Cookie");
                    StringBuilder cookieString = new StringBuilder();
                    for (String cookie : cookieList) {
                      cookieString.append(cookie);
                    }

                    networkRequest.setCookie(cookieString.toString());
                    isOTPDialogOpen = false;

                    runOnUiThread(
                        () -> {
                          continueCamera();
                          capture.setText(getString(R.string.lock));
                          switch (language) {
                            case "zh-Hans":
                              capture.setText(getString(R.string.lockCHS));
                              break;
                            case "zh-Hant":
                              capture.setText(getString(R.string.lockCHT));
                              break;
                            case "id-ID":
                              capture.setText(getString(R.string.lockID));
                              break;
                          }
                          loading.dismissDialog();
                        });
                  } else {
                    loading.dismissDialog();
                    // On failure only the first entry of "errors" is shown, under the OTP field.
                    // The dialog stays open so the user can try again.
                    JSONArray errorMessageArray =
                        responseDataJson.getJSONArray("errors");

                    String errorMessage = errorMessageArray.getString(0);
                    runOnUiThread(
                        () -> {
                          errorMessageText.setVisibility(View.VISIBLE);
                          errorMessageText.setText(errorMessage);
                        });

                  }

                } catch (Exception e) {
                  Log.e("JSONException", String.valueOf(e));
                  e.printStackTrace();
                  loading.dismissDialog();
                }
              }
            });
  }

  @Override
  public void onStart() {
    super.onStart();
    active = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    active = false;
  }

  /**
   * The preview starts only when a source exists. The outline visibility is reset from the
   * preference either way.
   */
  public void startCameraSource() {
    if (cameraSource != null) {

      preview.start(cameraSource, graphicOverlay);
    }

    faceOutlineView.setVisibility(faceOutline ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * The source is dropped and white backgrounds cover the preview and overlay before the stop and
   * release. The outline is hidden through a post to the main looper, so this may be called from
   * any thread that posts here.
   */
  public void pauseCamera() {
    Log.e(TAG, "pauseCamera");

    Drawable drawable = getDrawable(R.drawable.white_background);
    Handler handler = new Handler(Looper.getMainLooper());

    handler.post(
            () -> {
              faceOutlineView.setVisibility(View.INVISIBLE);
            });
    this.cameraSource = null;
    this.preview.setBackground(drawable);

    graphicOverlay.setBackground(drawable);

    preview.stop();

    preview.release();
  }

  /**
   * Cancels the timer for good, so onResume must create a new one. isBlockingScreen is cleared so
   * the next out-of-period check shows the dialog again.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.isBlockingScreen = false;
    Log.e(TAG, "onPause");
    if (this.dialogUtil != null){
      this.dialogUtil.dismissDialog(this.faceRecognitionActivity);
    }
    if (timer != null) {
      timer.cancel();
    }
    if (cameraSource != null) {
      cameraSource.release();
    }
    this.preview.release();
    this.preview.stop();
  }

  /**
   * Does nothing without camera permission. It keeps an existing source and only attaches a new
   * face-detector processor for the "Face Detection" model; any other model is just logged. Any
   * RuntimeException during setup is logged and not rethrown.
   */
  private void createCameraSource(String model) {
    // If there's no existing cameraSource, create one.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {

      try {
        if (cameraSource == null) {
          cameraSource = new CameraSource(this, graphicOverlay);
        }

        if (FACE_DETECTION.equals(model)) {
          Log.i(TAG, "Using Face Detector Processor");
          FaceDetectorOptions faceDetectorOptions =
              PreferenceUtils.getFaceDetectorOptionsForLivePreview(this);
          cameraSource.setMachineLearningFrameProcessor(
              new FaceDetectorProcessor(this, faceDetectorOptions));
        } else {
          Log.e(TAG, "Unknown model: " + model);
        }
      } catch (RuntimeException e) {
        Log.e(TAG, "Can not create image processor: " + model, e);
      }
    }
  }

  private void getRuntimePermissions() {
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_DENIED) {
      // Uses PERMISSION_REQUESTS, while start() asks with code 11. The result handler below
      // ignores the code.
      ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA}, PERMISSION_REQUESTS);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Whatever the request code, a grant only builds the source (the preview starts in onResume or
    // another start path). A refusal asks again with the same code.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    Log.i(TAG, "Permission granted!");
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      createCameraSource(selectedModel);
    } else {
      ActivityCompat.requestPermissions(
          this, new String[] {android.Manifest.permission.CAMERA}, requestCode);
    }
  }

  private static boolean isPermissionGranted(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * When unlocked, it leaves through the default back handling and sets "isBackPressed" in the
   * preferences. When locked, it only shows the localized screen-locked alert.
   */
  @Override
  public void onBackPressed() {
    if (!isLocked) {
      super.onBackPressed();
      Log.e("isLocked", String.valueOf(isLocked));
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putBoolean("isBackPressed", true);
      editor.apply();

    } else {

      alert = new DialogUtil(FaceRecognitionActivity.this);

      String errorMessage = getString(R.string.ERR_ScreenLocked);

      switch (language) {
        case "zh-Hans":
          errorMessage = getString(R.string.ERR_ScreenLockedCHS);
          break;
        case "zh-Hant":
          errorMessage = getString(R.string.ERR_ScreenLockedCHT);
          break;
        case "id-ID":
          errorMessage = getString(R.string.ERR_ScreenLockedID);
          break;
      }

      alert.showDialog(
          errorMessage,
          "",
          false,
          false,
          false,
          true,
          0.45f,
          false,
          "LOCKED_ERROR_DIALOG");
    }
  }

  /**
   * Stops the camera, drops the source and closes all three kinds of dialog before start()
   * replaces the content view for the new configuration. isBlockingScreen is cleared so the period
   * check that follows can block again with the new layout.
   */
  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    // Handle configuration changes (e.g., orientation changes)
    super.onConfigurationChanged(newConfig);

    preview.release();
    pauseCamera();

    if (cameraSource != null) {
      cameraSource.release();
    }
    cameraSource = null;

    if (alert != null) {
      alert.dismissDialog(faceRecognitionActivity);
    }
    if (dialog != null) {
      dialog.cancel();
    }

    if (dialogUtil != null){
      dialogUtil.dismissDialog(faceRecognitionActivity);
    }
    isBlockingScreen = false;



    start();

    if (isStartAttendance) {
      handleAttendancePeriod();
    }

    startCameraSource();
  }
}
