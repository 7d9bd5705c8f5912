// Stand-in for React Native's ReadableType. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

/** The JavaScript type of a value in a ReadableMap or ReadableArray. */
public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
