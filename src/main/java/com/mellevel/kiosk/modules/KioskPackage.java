/*
 * Gives React Native the app's native modules, building each one with the React context passed in,
 * so JS can reach each module under the name it reports.
 */
package com.mellevel.kiosk.modules;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's native modules with React Native.
 */
public class KioskPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A new list and new module instances are made on every call.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new GeneralModule(reactContext));
        modules.add(new IMEIModule(reactContext));
        modules.add(new EnforceVersionModule(reactContext));
        modules.add(new DatabaseModule(reactContext));
        modules.add(new FaceRecognitionModule(reactContext));
        modules.add(new CamerasModule(reactContext));
        modules.add(new NotificationModule(reactContext));
        modules.add(new ErrorModule(reactContext));
        modules.add(new GeoLocationModule(reactContext));
        modules.add(new WifiModule(reactContext));
        modules.add(new IBeaconModule(reactContext));
        modules.add(new BiometricModule(reactContext));
        modules.add(new SMSRetrieverModule(reactContext));
        return modules;
    }
}
