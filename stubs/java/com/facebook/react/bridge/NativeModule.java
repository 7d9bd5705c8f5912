// Stand-in for React Native's NativeModule. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

/** A Java module callable from JavaScript; the host looks modules up by name. */
public interface NativeModule {
    String getName();
}
