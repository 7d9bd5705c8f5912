/*
 * Sets up Firebase when the process starts and gives React Native a host whose only package is
 * KioskPackage, which supplies the native modules JS can call.
 */
package com.mellevel.kiosk;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.google.firebase.FirebaseApp;
import com.mellevel.kiosk.modules.KioskPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * One host per application object; getReactNativeHost returns this same instance on every
     * call.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new KioskPackage());
        }
    };

    /** Firebase starts from its settings in res/values/firebase.xml. */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
