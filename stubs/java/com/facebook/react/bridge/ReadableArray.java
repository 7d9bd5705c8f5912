// Stand-in for React Native's ReadableArray. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/** A JavaScript array received from or sent to JavaScript. Numbers are doubles. */
public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    @Nullable
    String getString(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    @Nullable
    ReadableMap getMap(int index);

    @Nullable
    ReadableArray getArray(int index);

    /** Plain Java copy: nested maps become HashMaps, arrays ArrayLists, numbers Doubles. */
    ArrayList<Object> toArrayList();
}
