// Stand-in for React Native's WritableNativeArray. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** An array backed by an ArrayList. toString() gives JSON. */
public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    public WritableNativeArray() {
    }

    /** Appends a value already converted by Arguments.fromJavaObject. */
    void add(@Nullable Object value) {
        values.add(value);
    }

    @Override
    public void pushString(@Nullable String value) {
        values.add(value);
    }

    @Override
    public void pushMap(@Nullable ReadableMap map) {
        values.add(map);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableType getType(int index) {
        return Arguments.typeOf(values.get(index));
    }

    @Nullable
    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) values.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Nullable
    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Nullable
    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>(values.size());
        for (Object value : values) {
            copy.add(Arguments.toPlain(value));
        }
        return copy;
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
