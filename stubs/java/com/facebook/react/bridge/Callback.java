// Stand-in for React Native's Callback. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

/** A JavaScript function passed to a module method. */
public interface Callback {
    void invoke(Object... args);
}
