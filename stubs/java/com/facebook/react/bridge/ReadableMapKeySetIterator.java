// Stand-in for React Native's ReadableMapKeySetIterator. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

/** Walks the keys of a ReadableMap. */
public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
