// Stand-in for React Native's ReadableMap. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * A JavaScript object received from or sent to JavaScript. Every getter throws
 * java.util.NoSuchElementException for a missing key. Numbers are doubles; getInt truncates.
 */
public interface ReadableMap {
    @Nullable
    String getString(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    double getDouble(String name);

    @Nullable
    ReadableMap getMap(String name);

    @Nullable
    ReadableArray getArray(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();

    /** Plain Java copy: nested maps become HashMaps, arrays ArrayLists, numbers Doubles. */
    HashMap<String, Object> toHashMap();
}
