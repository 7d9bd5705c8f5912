/*
 * Reports the joined Wi-Fi network to JS whenever connectivity changes. startListener replaces any
 * earlier receiver with a new ConnectivityReceiver, registered on the application context for
 * CONNECTIVITY_CHANGE, and makes this module the receiver class's static listener. Each change
 * reaches onNetworkConnectionChanged, which rereads the Wi-Fi info and emits
 * "isWifiConnectedEvent" with BSSID and SSID, or with null when not connected over Wi-Fi.
 */
package com.mellevel.kiosk.modules;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.mellevel.kiosk.receiver.ConnectivityReceiver;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class WifiModule extends ReactContextBaseJavaModule implements ConnectivityReceiver.ConnectivityChangedListener {
  private ReactContext reactContext;
  private ConnectivityManager connectivityManager;
  private ConnectivityReceiver connectivityReceiver;
  private WifiInfo wifiInfo;


  public WifiModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    connectivityManager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Read again on each connectivity change. Events report the BSSID and SSID of the network then
    // joined, or "" if Wi-Fi is off or not fully connected.
    wifiInfo = getConnectedWifiInfo(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    return "WifiModule";
  }

  /**
   * Gives info only when Wi-Fi is enabled and the supplicant state is COMPLETED, meaning
   * association and authentication have finished; otherwise it returns null, which events report
   * as empty strings.
   */
  private WifiInfo getConnectedWifiInfo(ReactApplicationContext context) {
    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (!wifiManager.isWifiEnabled()) {
      return null;
    }

    final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

    if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
      return connectionInfo;
    }

    return null;
  }

  @ReactMethod
  public void startListener(Promise promise) {
    try {
      stopListener();
      connectivityReceiver = new ConnectivityReceiver();
      // The listener is a static field, so only the most recently started module receives
      // callbacks.
      ConnectivityReceiver.connectivityChangedListener = this;

      // From API 33 the exported flag is required; not exported keeps other apps' broadcasts out,
      // while system broadcasts still arrive.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.getApplicationContext()
          .registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_NOT_EXPORTED);
      } else {
        reactContext.getApplicationContext().
          registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
      }

      promise.resolve(null);
    } catch (Exception e) {
      promise.reject(new Throwable());
    }
  }

  @ReactMethod
  public void stopListener() {
    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
      // e.g. on a repeated stop; the empty catch absorbs it.
      if (connectivityReceiver != null) {
        reactContext.getApplicationContext().unregisterReceiver(connectivityReceiver);
      }
    } catch (Exception e) {

    }
  }

  @Override
  public void onNetworkConnectionChanged(boolean isConnected, int connectionType) {
    wifiInfo = getConnectedWifiInfo(getReactApplicationContext());
    WritableMap params = getData(isConnected, connectionType);
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("isWifiConnectedEvent", params);
  }

  private WritableMap getData(boolean isConnected, int connectionType) {
    WritableMap params = null;

    // Only a connected Wi-Fi type produces a map; any other type or a disconnect sends null as the
    // event payload.
    if (isConnected && connectionType != -1) {
      if (connectionType == ConnectivityManager.TYPE_WIFI) {
        params = Arguments.createMap();
        params.putString("bssid", wifiInfo == null ? "" : wifiInfo.getBSSID());
        // WifiInfo wraps a UTF-8 SSID in double quotes, and they are removed here, e.g. a name
        // given as "Office" with its quotes becomes Office.
        params.putString("ssid", wifiInfo == null ? "" : wifiInfo.getSSID().replaceAll("\"", ""));
      }
    }

    return params;
  }
}
