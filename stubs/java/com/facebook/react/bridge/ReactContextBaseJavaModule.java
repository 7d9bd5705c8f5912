// Stand-in for React Native's ReactContextBaseJavaModule. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/** Base class of the project's native modules. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    @Nullable
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule() {
        this(null);
    }

    public ReactContextBaseJavaModule(@Nullable ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public abstract String getName();

    /** Null only for a module made with the no-argument constructor. */
    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    @Nullable
    protected final Activity getCurrentActivity() {
        return reactContext == null ? null : reactContext.getCurrentActivity();
    }
}
