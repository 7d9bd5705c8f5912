// Stand-in for React Native's DeviceEventManagerModule. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

/** Holder of the device event emitter interface, obtained through ReactContext.getJSModule. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** Sends a named event with optional data to JavaScript listeners. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, @Nullable Object data);
    }
}
