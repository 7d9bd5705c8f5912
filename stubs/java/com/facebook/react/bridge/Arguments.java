// Stand-in for React Native's Arguments. The real bridge needs native libraries and a
// JavaScript engine that cannot run on the JVM, so this plain Java version keeps only what
// the project's code and its host use.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Factories and converters for bridge maps and arrays. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Each argument is converted as by fromJavaObject. */
    public static WritableNativeArray fromJavaArgs(Object[] args) {
        // This stub sends each argument through fromJavaObject, so maps, lists, arrays and JSON
        // values are converted as well; React Native's fromJavaArgs pushes only null, Boolean,
        // Integer, Double, Float, String, WritableNativeMap and WritableNativeArray, and throws a
        // RuntimeException for an argument of any other type.
        WritableNativeArray array = new WritableNativeArray();
        for (Object arg : args) {
            array.add(fromJavaObject(arg));
        }
        return array;
    }

    /**
     * Converts parsed JSON or plain Java data into bridge values: Map and JSONObject become
     * WritableNativeMap, List, Object[] and JSONArray become WritableNativeArray, numbers become
     * Double, JSONObject.NULL becomes null. Strings, booleans, null and bridge maps and arrays are
     * returned as they are; anything else throws IllegalArgumentException.
     */
    @Nullable
    public static Object fromJavaObject(@Nullable Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean
                || value instanceof ReadableMap || value instanceof ReadableArray) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), fromJavaObject(entry.getValue()));
            }
            return map;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJavaObject(json.opt(key)));
            }
            return map;
        }
        if (value instanceof List || value instanceof Object[]) {
            List<?> list = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : list) {
                array.add(fromJavaObject(item));
            }
            return array;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < json.length(); i++) {
                array.add(fromJavaObject(json.opt(i)));
            }
            return array;
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName());
    }

    static ReadableType typeOf(@Nullable Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        } else if (value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        throw new IllegalArgumentException("Not a bridge value: " + value.getClass().getName());
    }

    /** A stored value as plain Java: bridge maps and arrays are copied into HashMap/ArrayList. */
    @Nullable
    static Object toPlain(@Nullable Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    /** JSON text of a value; objects of other types are written as the string of toString(). */
    static String toJson(@Nullable Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(toPlain(value), out);
        return out.toString();
    }

    private static void writeJson(@Nullable Object value, StringBuilder out) {
        if (value == null || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.append("null");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                out.append((long) d);
            } else {
                out.append(d);
            }
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeJson(toPlain(entry.getValue()), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeJson(toPlain(item), out);
            }
            out.append(']');
        } else {
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
