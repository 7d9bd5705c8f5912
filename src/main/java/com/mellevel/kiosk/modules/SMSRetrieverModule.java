/*
 * Waits for one verification SMS through the SMS Retriever API and forwards the outcome to JS as
 * "SMSListener" events. startSMSListener registers a fresh SMSReceiver with this module as its
 * listener and starts the retriever. Its promise tells only whether the retriever started, not
 * that a message arrived. The OTP text, an error or "OTP time out" then come through the listener
 * methods. Only a received OTP unregisters the receiver; after an error or a timeout it stays
 * registered until the next start replaces it.
 */
package com.mellevel.kiosk.modules;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellevel.kiosk.receiver.SMSReceiver;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SMSRetrieverModule extends ReactContextBaseJavaModule implements SMSReceiver.OTPReceiveListener {

  private SMSReceiver smsReceiver;


  public SMSRetrieverModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Events go out as plain strings, so JS sees an OTP, an error and the timeout text all under the
   * same event name.
   */
  private void emitDeviceEvent(String eventName, @Nullable String eventData) {
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
  }

  @Override
  @ReactMethod
  public String getName() {
    return "SMSRetrieverModule";
  }

  @Override
  @ReactMethod
  public void onOTPReceived(String otp) {
    // The null check makes OTP callbacks that come after the receiver was released emit nothing,
    // and keeps unregisterReceiver from running twice.
    if (smsReceiver != null) {
      emitDeviceEvent("SMSListener", otp);

      getReactApplicationContext().unregisterReceiver(smsReceiver);
      smsReceiver = null;
    }
  }

  @Override
  @ReactMethod
  public void onOTPReceivedError(String error) {
    emitDeviceEvent("SMSListener", error);
  }

  @Override
  @ReactMethod
  public void onOTPTimeOut() {
    emitDeviceEvent("SMSListener", "OTP time out");
  }

  @ReactMethod
  public void startSMSListener(Promise promise) {
    try {
      // Releases a receiver left by an earlier start so that two do not listen at once.
      if (smsReceiver != null) {
        getReactApplicationContext().unregisterReceiver(smsReceiver);
      }
      smsReceiver = new SMSReceiver();
      smsReceiver.setOTPListener(this);

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);

      // From API 33 the receiver must be marked exported for Play services' broadcast to reach it;
      // only a sender holding SmsRetriever.SEND_PERMISSION gets through.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getReactApplicationContext().registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
      } else {
        getReactApplicationContext().registerReceiver(smsReceiver, intentFilter);
      }

      // The receiver is registered before the retriever starts, so a message arriving right after
      // the start has somewhere to land.
      Task<Void> task = SmsRetriever.getClient(getReactApplicationContext()).startSmsRetriever();
      task.addOnSuccessListener(new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void unused) {
          promise.resolve(true);
        }
      });

      task.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          promise.resolve(false);
        }
      });
    } catch (Exception e) {
      promise.reject(e);
    }
  }
}
