/*
 * Gives JS three checks for push notifications: Google Play services availability, whether the
 * user allows notifications for the app, and the Firebase Cloud Messaging registration token.
 */
package com.mellevel.kiosk.modules;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import javax.annotation.Nonnull;

public class NotificationModule extends ReactContextBaseJavaModule {
  private static ReactApplicationContext reactContext;
  private String TAG = "NotificationModule";

  public NotificationModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Nonnull
  @Override
  public String getName() {
    return "NotificationModule";
  }

  /**
   * Synchronous; any status other than SUCCESS, such as missing, outdated or disabled services,
   * maps to "notAvailable".
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String checkServiceAvailablilityOnDevices() {
    int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getReactApplicationContext());
    if (result == ConnectionResult.SUCCESS) return "Google";
    return "notAvailable";
  }

  @ReactMethod
  public void hasNotificationPermission(Promise promise){
    // Only reads the current setting; it does not request permission.
    promise.resolve(NotificationManagerCompat.from(getReactApplicationContext()).areNotificationsEnabled());
  }

  @ReactMethod
  public void getToken(Promise promise) {
    // The token arrives asynchronously; a failed task rejects with code "getToken" and the task's
    // exception.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (task.isSuccessful()) promise.resolve(task.getResult());
      else promise.reject("getToken", task.getException());
    });
  }
}
