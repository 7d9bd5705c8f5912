// Stand-in for React Native's ReactContext. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A context for native modules. The host sets the current activity and drives the lifecycle
 * calls. Events emitted through the device event emitter are recorded in order and each one is
 * printed to System.out as "event NAME DATA_AS_JSON".
 */
public class ReactContext extends ContextWrapper {
    /** One emitted event, with the data object as it was passed to emit. */
    public record EmittedEvent(String name, @Nullable Object data) {
    }

    private final Set<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    private final List<EmittedEvent> emittedEvents = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        synchronized (emittedEvents) {
            emittedEvents.add(new EmittedEvent(eventName, data));
        }
        System.out.println("event " + eventName + " " + Arguments.toJson(data));
    };
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(@Nullable Activity activity) {
        currentActivity = activity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    public void onHostResume() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
    }

    /** Only DeviceEventManagerModule.RCTDeviceEventEmitter is available. */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return jsInterface.cast(eventEmitter);
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    /** A copy of the events emitted so far, oldest first. */
    public List<EmittedEvent> getEmittedEvents() {
        synchronized (emittedEvents) {
            return new ArrayList<>(emittedEvents);
        }
    }
}
