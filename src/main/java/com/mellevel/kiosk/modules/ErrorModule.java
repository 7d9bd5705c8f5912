/*
 * Forwards error reports from JavaScript to Firebase Crashlytics. handleCrashlytics copies twenty
 * string fields from the report into custom keys and logs the message. It then records a non-fatal
 * exception whose Java type is chosen by searching the message for an exception name.
 * sendUnsentReports flushes reports that are still cached on the device.
 */
package com.mellevel.kiosk.modules;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

/**
 * Summary:
 * This class is used to connect from react native to android native
 * @access public
 */
public class ErrorModule extends ReactContextBaseJavaModule {
private FirebaseCrashlytics crashlytics;
  public ErrorModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Gets the Crashlytics instance once and reuses it for every call.
    crashlytics = FirebaseCrashlytics.getInstance();
  }


  @NonNull
  @Override
  public String getName() {
    return "ErrorModule";
  }

  @ReactMethod
  public void handleCrashlytics(ReadableMap errorObj) {

    try {
      // Every field is read as a string, including flag-like ones such as isFatal and isLocked.
      String type = errorObj.getString("type");
      String message = errorObj.getString("message");
      String dateTime = errorObj.getString("dateTime");
      String url = errorObj.getString("url");
      String clientID = errorObj.getString("clientID");
      String email = errorObj.getString("email");
      String os = errorObj.getString("os");
      String deviceModel = errorObj.getString("deviceModel");
      String osVersion = errorObj.getString("osVersion");
      String appVersion = errorObj.getString("appVersion");
      String webVersion = errorObj.getString("webVersion");
      String cpVersion = errorObj.getString("cpVersion");
      String activeScreen = errorObj.getString("activeScreen");
      String role = errorObj.getString("role");
      String clientName = errorObj.getString("clientName");
      String isLocked = errorObj.getString("isLocked");
      String language = errorObj.getString("language");
      String lastLogin = errorObj.getString("lastLogin");
      String isFatal = errorObj.getString("isFatal");
      String isLiveness = errorObj.getString("isLiveness");


      /** device specification */
      crashlytics.setCustomKey("type", type);
      // The custom keys are set before recordException, so the exception recorded below carries
      // these values.
      crashlytics.setCustomKey("isLiveness", isLiveness);
      crashlytics.setCustomKey("message", message);
      crashlytics.setCustomKey("dateTime", dateTime);
      crashlytics.setCustomKey("url", url);
      crashlytics.setCustomKey("clientID", clientID);
      crashlytics.setCustomKey("email", email);
      crashlytics.setCustomKey("os", os);
      crashlytics.setCustomKey("deviceModel", deviceModel);
      crashlytics.setCustomKey("osVersion", osVersion);
      crashlytics.setCustomKey("appVersion", appVersion);
      crashlytics.setCustomKey("webVersion", webVersion);
      crashlytics.setCustomKey("cpVersion", cpVersion);
      crashlytics.setCustomKey("activeScreen", activeScreen);
      crashlytics.setCustomKey("role", role);
      crashlytics.setCustomKey("clientName", clientName);
      crashlytics.setCustomKey("isLocked", isLocked);
      crashlytics.setCustomKey("language", language);
      crashlytics.setCustomKey("lastLogin", lastLogin);
      crashlytics.setCustomKey("isFatal", isFatal);




      crashlytics.log(message);
      // The first match wins. For example, a message of "RuntimeException caused by
      // NullPointerException" is recorded as a RuntimeException. Moving a branch changes which
      // type a mixed message gets.
      if (message.contains("RuntimeException")) {
        crashlytics.recordException(new RuntimeException(message));
      } else if (message.contains("NullPointerException")) {
        crashlytics.recordException(new NullPointerException(message));
      } else if (message.contains("ArithmeticException")) {
        crashlytics.recordException(new ArithmeticException(message));

      } else if (message.contains("IOException")) {
        crashlytics.recordException(new IOException(message));
      }else if (message.contains("ClassNotFoundException")) {
        crashlytics.recordException(new ClassNotFoundException(message));
      }  else {
        // A message that names none of the types above is recorded as a plain Throwable.
        crashlytics.recordException(new Throwable(message));
      }


    } catch (Exception err) {
      // Any failure while handling the report, such as a null message reaching contains, is itself
      // logged and recorded wrapped in a RuntimeException. The bridge call therefore does not
      // throw.
      crashlytics.log(err.toString());
      crashlytics.recordException(new RuntimeException(err));
    }
  }

  //sends crash reports that are still cached on the device
  @ReactMethod
  public void sendUnsentReports() {
    crashlytics.sendUnsentReports();
  }

}
