/*
 * Connects JavaScript to EnforceVersionUtil, which stores an enforced app version record and a
 * separate date, using the current activity as context. The getters are blocking synchronous
 * bridge methods, so JavaScript receives their values directly. The setters run asynchronously and
 * return nothing.
 */
package com.mellevel.kiosk.modules;

import com.mellevel.kiosk.utils.EnforceVersionUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import javax.annotation.Nonnull;

public class EnforceVersionModule extends ReactContextBaseJavaModule {
    public EnforceVersionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return "EnforceVersionModule";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getEnforceVersion() {
        // Blocks the JavaScript thread until EnforceVersionUtil returns the stored record.
        return EnforceVersionUtil.getEnforceVersion(getCurrentActivity());
    }

    @ReactMethod
    public void setEnforceVersion(ReadableMap body) {
        // The body is expected to contain the three string keys enforcedAppVersion, dateStart and
        // dateDisabled. They are passed on in that order.
        String enforcedAppVersion = body.getString("enforcedAppVersion");
        String dateStart = body.getString("dateStart");
        String dateDisabled = body.getString("dateDisabled");
        EnforceVersionUtil.setEnforceVersion(getCurrentActivity(), enforcedAppVersion, dateStart, dateDisabled);
    }
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getEnforceVersionDate() {
      return EnforceVersionUtil.getEnforceVersionDate(getCurrentActivity());
    }

    @ReactMethod
    public void setEnforceVersionDate(String date) {
        EnforceVersionUtil.setEnforceVersionDate(getCurrentActivity(), date);
    }


}
