package com.mellevel.kiosk.modules;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.mellevel.kiosk.activity.MainActivity;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jshost.DeviceGeocoder;
import jshost.JsHost;
import jshost.PlayServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the device does and reaches the modules through the app's React package.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ReactApplicationContext reactContext;

    @Before
    public void startApp() {
        PlayServices.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
    }

    /** Firebase keeps its app in a static, the device's geocoder its answer; the next test starts both afresh, as a new device does. */
    @After
    public void endDevice() {
        FirebaseApp.clearInstancesForTest();
        DeviceGeocoder.reset();
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        return (T) ((ReactApplication) activity.getApplication()).getReactNativeHost().getNativeModule(name);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the promise settles (when answers come from other threads). */
    protected static RecordingPromise settled(RecordingPromise promise) throws InterruptedException {
        for (int i = 0; i < 500 && promise.value == null && promise.rejection == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return promise;
    }

    /** What the device does, as the start command's {"device": ...} entries (JsHost.deviceEvent). */
    protected void device(String json) throws Exception {
        JsHost.deviceEvent(activity, new JSONObject(json));
        idle();
    }

    /** What a call settled its promise with. */
    protected static class RecordingPromise implements Promise {
        public Object value;
        public String rejection;

        @Override public void resolve(Object value) { this.value = value; }
        @Override public void reject(String code, String message) { rejection = code + " " + message; }
        @Override public void reject(String code, Throwable throwable) { rejection = code + " " + throwable; }
        @Override public void reject(String code, String message, Throwable throwable) { rejection = code + " " + message; }
        @Override public void reject(Throwable throwable) { rejection = String.valueOf(throwable); }
        @Override public void reject(String code, String message, WritableMap userInfo) { rejection = code + " " + message; }
    }
}
