// Stand-in for React Native's WritableNativeMap. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** A map backed by a LinkedHashMap, keeping insertion order. toString() gives JSON. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public WritableNativeMap() {
    }

    /** Stores a value already converted by Arguments.fromJavaObject. */
    void put(String key, @Nullable Object value) {
        values.put(key, value);
    }

    /**
     * A missing key throws java.util.NoSuchElementException in this stub, unlike React Native's
     * ReadableNativeMap, which throws its own NoSuchKeyException, so code that catches that
     * exception type does not catch it here.
     */
    private Object get(String name) {
        if (!values.containsKey(name)) {
            throw new NoSuchElementException("No key '" + name + "' in map");
        }
        return values.get(name);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Nullable
    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Nullable
    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    @Nullable
    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) get(name);
    }

    @Override
    public ReadableType getType(String name) {
        return Arguments.typeOf(get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.put(entry.getKey(), Arguments.toPlain(entry.getValue()));
        }
        return copy;
    }

    @Override
    public String toString() {
        return Arguments.toJson(this);
    }
}
