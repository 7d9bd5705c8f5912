/*
 * Shows the system biometric prompt on request from JavaScript and reports each outcome as a
 * "FaceID" device event instead of a return value. doFaceID checks the USE_BIOMETRIC permission
 * through checkBiometricSupport, then builds a BiometricPrompt on the current activity and starts
 * it with a fresh cancellation signal and a callback. That callback and the Cancel button each
 * emit one string payload. isAvailable answers through a promise by combining the same permission
 * check with a face-hardware feature check. One string is kept in the default shared preferences;
 * JavaScript writes it and Java code reads it back.
 */
package com.mellevel.kiosk.modules;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BiometricModule extends ReactContextBaseJavaModule {
  private Context mContext;
  private CancellationSignal cancellationSignal;
  /**
   * Preference key for the stored string. Reading it returns null until setFaceIDAuthKey has been
   * called once.
   */
  private static final String FACEID_AUTH_SP_KEY = "FACEID AUTH SP_KEY";
  /**
   * The app's default shared preferences, fetched once in the constructor. Both the getter and the
   * setter for the stored string use it.
   */
  SharedPreferences sharedPreferences;


  public BiometricModule(ReactApplicationContext reactContext) {
    super(reactContext);
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript looks up this module under this name.
    return "BiometricModule";
  }
  /**
   * For showing Authentication screen for API Level 28
   */
  @RequiresApi(api = Build.VERSION_CODES.P)
  @ReactMethod
  public void doFaceID() {
    // Without the permission, the method returns silently and emits no event, so JavaScript
    // listeners hear nothing.
    if (checkBiometricSupport()) {
      BiometricPrompt.Builder builder = new BiometricPrompt.Builder(getCurrentActivity())
          .setTitle("Face Authentication")
          .setSubtitle("Authentication is required to continue")
          .setDescription("This app uses biometric authentication to protect your data.")
          .setNegativeButton("Cancel", getCurrentActivity().getMainExecutor(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Pressing Cancel sends the same payload as a system error, so JavaScript cannot
              // tell the two apart.
              emitDeviceEvent("FaceID", "authenticationError");
            }
          });
      BiometricPrompt biometricPrompt = builder.build();
      // Each call creates a new cancellation signal and a new callback. Results are delivered on
      // the activity's main executor.
      biometricPrompt.authenticate(getCancellationSignal(), getCurrentActivity().getMainExecutor(), getAuthenticationCallback());
    }
  }
  /**
   * For Getting Authentication Call Back
   */
  @RequiresApi(api = Build.VERSION_CODES.P)
  @ReactMethod
  private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {


    return new BiometricPrompt.AuthenticationCallback() {


      @Override
      public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Only a device with no face enrolled gets its own payload; every other error code ends the prompt as an error.
        emitDeviceEvent("FaceID", errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS ? "noFaceIDEnrolled" : "authenticationError");

      }

      @Override
      public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

        super.onAuthenticationHelp(helpCode, helpString);
        // Help hints do not end the prompt. They can arrive several times before a final success
        // or error.
        emitDeviceEvent("FaceID", "authenticationHelp");
      }

      @Override
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

        super.onAuthenticationSucceeded(result);
        emitDeviceEvent("FaceID", "authenticationSuccess");
      }

      @Override
      public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A face that is not recognised does not close the prompt; the user can try again. Only
        // success and error end it.
        emitDeviceEvent("FaceID", "authenticationFailed");
      }

    };
  }


  /**
   * Checking whether the Permission for Biometric is Given
   */
  @ReactMethod
  private Boolean checkBiometricSupport() {

    // Only the permission is checked here, not the hardware or enrollment. A device with no
    // enrolled face is reported later through the noFaceIDEnrolled error payload.
    if (ContextCompat.checkSelfPermission(getCurrentActivity(),
        Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }

    return true;
  }

  private void emitDeviceEvent(String eventName, @Nullable String eventData) {
    // Sends the payload through RCTDeviceEventEmitter under the given name. JavaScript must
    // subscribe to "FaceID" before calling doFaceID, or it misses the result.
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
  }



  /**
   * Getting Cancellation Signal Support
   */
  @ReactMethod
  private CancellationSignal getCancellationSignal() {

    //If the user cancels the process
    cancellationSignal = new CancellationSignal();
    cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
      @Override
      public void onCancel() {
      }
    });
    // The field keeps only the most recent signal, because each call replaces the previous one.
    return cancellationSignal;

  }

  @ReactMethod
  public void isAvailable(Promise promise) {
    PackageManager packageManager =  getCurrentActivity().getPackageManager();
    //check biometric permission
    if (ContextCompat.checkSelfPermission(getCurrentActivity(),
            Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
      promise.resolve(false);
      return;
    }
    // Resolves true only when the permission is granted and the device reports face hardware,
    // either through the standard feature or through the vendor feature string. When the
    // permission is denied, the method resolves false before this check runs.
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) || packageManager.hasSystemFeature("com.samsung.android.bio.face")) {
      promise.resolve(true);
      return;
    }
    promise.resolve(false);
}

  public String getFaceIDAuthKey() {
    // Returns null when nothing has been stored.
    return sharedPreferences.getString(FACEID_AUTH_SP_KEY, null);

  }

  @ReactMethod
  public void setFaceIDAuthKey(String data) {

    // apply() writes to disk asynchronously. The new value is visible in memory to
    // getFaceIDAuthKey right away.
    sharedPreferences.edit()
        .putString(FACEID_AUTH_SP_KEY, data)
        .apply();

  }


}
