// Stand-in for React Native's WritableMap. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** A ReadableMap that module code fills in. Integers are stored as doubles. */
public interface WritableMap extends ReadableMap {
    void putString(String key, @Nullable String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putDouble(String key, double value);
}
