/*
 * Starts and stops iBeacon scanning through IBeaconUtil and turns Bluetooth on when it is off.
 * isBeaconBind keeps one IBeaconUtil across starts. From API 26 a stop only switches it to
 * background mode and a later start returns it to foreground. Below API 26 a stop ends the
 * listener and turns Bluetooth off again if this module had turned it on.
 */
package com.mellevel.kiosk.modules;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import androidx.annotation.NonNull;

import com.mellevel.kiosk.utils.IBeaconUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public class IBeaconModule extends ReactContextBaseJavaModule {

  private ReactApplicationContext reactContext;
  private IBeaconUtil iBeaconUtil;
  /**
   * isBluetoothEnabledByModule records whether Bluetooth was off before enableBluetooth ran, so
   * disableBluetooth leaves alone a radio that was already on.
   */
  private boolean isBeaconBind = false, isBluetoothEnabledByModule;
  private BluetoothAdapter btAdapter;


  public IBeaconModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    isBluetoothEnabledByModule = false;
    btAdapter = BluetoothAdapter.getDefaultAdapter();
  }


  @NonNull
  @Override
  public String getName() {
    return "IBeaconModule";
  }

  private void disableBluetooth(){
    if(btAdapter != null && btAdapter.isEnabled() && isBluetoothEnabledByModule){
      btAdapter.disable();
      isBluetoothEnabledByModule = false;
    }
  }

  private void enableBluetooth(){
    if (btAdapter != null && !btAdapter.isEnabled()) {
      // turn Bluetooth on and remember that this module did it
      isBluetoothEnabledByModule = true;
      btAdapter.enable();
    }
  }

  @ReactMethod
  public void startIBeaconListener(ReadableArray regionIBeacon, Promise promise) {
    // A null region list becomes an empty array, and the null flag is passed on separately.
    final boolean isBeaconNull = regionIBeacon == null;

    final String[] strArrayRegion = new String[isBeaconNull ? 0 : regionIBeacon.size()];
    for (int i = 0; i < strArrayRegion.length; i++) {
      strArrayRegion[i] = regionIBeacon.getString(i);
    }

    enableBluetooth();

    // The listener is created once, and again after a stop below API 26 ended it. Later calls just
    // make sure Bluetooth is on and leave background mode.
    if (!isBeaconBind) {
      iBeaconUtil = new IBeaconUtil(reactContext);
      iBeaconUtil.startIBeaconListener(strArrayRegion, isBeaconNull);
      isBeaconBind = true;
    }

    // Runs on every start, so a listener left in background mode by stopIBeaconListener is brought
    // back to foreground.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      iBeaconUtil.setBackgroundMode(false);
    }

    promise.resolve(null);
  }

  @ReactMethod
  public void stopIBeaconListener() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      if (iBeaconUtil != null) {
        iBeaconUtil.setBackgroundMode(true);
      }
    } else if (iBeaconUtil != null) {
      iBeaconUtil.stopIBeaconListener();
      isBeaconBind = false;
    }

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
      disableBluetooth();
    }
  }
}
