// Stand-in for React Native's WritableArray. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** A ReadableArray that module code fills in. */
public interface WritableArray extends ReadableArray {
    void pushString(@Nullable String value);

    void pushMap(@Nullable ReadableMap map);
}
