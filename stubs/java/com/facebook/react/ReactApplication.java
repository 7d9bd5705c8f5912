// Stand-in for React Native's ReactApplication. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
