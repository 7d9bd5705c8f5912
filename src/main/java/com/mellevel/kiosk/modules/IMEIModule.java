/*
 * Returns device identifiers to JS as an array of strings. From API 29 it returns a random UUID
 * kept in shared preferences under "IMEI_UUID", created on the first call and reused after that.
 * Below API 29 it needs READ_PHONE_STATE and reads the hardware identifiers from TelephonyManager.
 */
package com.mellevel.kiosk.modules;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.UUID;

import javax.inject.Inject;

public class IMEIModule extends ReactContextBaseJavaModule {
  public static final String SP_KEY = "BIPO_SP_KEY";
  private final ReactApplicationContext reactContext;
  /**
   * May stay null when nothing injects it; getImei then opens the preferences file named by
   * SP_KEY.
   */
  @Inject
  SharedPreferences sharedPreferences;
  private TelephonyManager tm;

  public IMEIModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    tm = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
  }

  @NonNull
  @Override
  public String getName() {
    return "IMEIModule";
  }

  @SuppressLint({"MissingPermission", "HardwareIds"})
  @ReactMethod
  public void getImei(Promise promise) {
    WritableNativeArray result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (sharedPreferences == null) {
        sharedPreferences = reactContext.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
      }

      String id = sharedPreferences.getString("IMEI_UUID", "");

      // When no UUID is stored, a new one is generated and saved with apply, so later calls return
      // the same value.
      if(id == "") {
        id = UUID.randomUUID().toString();
        sharedPreferences.edit().putString("IMEI_UUID", id).apply();
      }

      result = Arguments.fromJavaArgs(new String[]{id});
    } else {
      if (!hasPermission()) {
        promise.reject(new RuntimeException("Missing permission " + Manifest.permission.READ_PHONE_STATE));
        return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // One entry per phone slot, e.g. 2 on a dual-SIM device; API 26 and up use getImei, and
        // API 23 to 25 use getDeviceId with the slot index.
        int phoneCount = tm.getPhoneCount();
        String[] imeis = new String[phoneCount];
        for (int i = 0; i < imeis.length; i++) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imeis[i] = tm.getImei(i);
          } else {
            imeis[i] = tm.getDeviceId(i);
          }
        }
        result = Arguments.fromJavaArgs(imeis);
      } else {
        // Below API 23 only the single default device ID is returned.
        result = Arguments.fromJavaArgs(new String[]{tm.getDeviceId()});
      }
    }

    promise.resolve(result);
  }

  /**
   * Below API 23 permissions are granted at install time, so the check passes without asking.
   */
  private boolean hasPermission() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || reactContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
  }
}
