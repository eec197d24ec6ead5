// Stand-in for React Native's ReadableType: the kind of value held in a ReadableMap or ReadableArray.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array;

    /** The kind of a value as WritableNativeMap and WritableNativeArray store it. */
    static ReadableType of(Object value) {
        if (value == null) {
            return Null;
        } else if (value instanceof java.lang.Boolean) {
            return Boolean;
        } else if (value instanceof java.lang.Number) {
            return Number;
        } else if (value instanceof java.lang.String) {
            return String;
        } else if (value instanceof ReadableMap) {
            return Map;
        } else if (value instanceof ReadableArray) {
            return Array;
        }
        throw new IllegalArgumentException("Not a bridge value: " + value.getClass().getName());
    }

    /**
     * Returns value as type, or throws ClassCastException naming what was asked for. Null passes
     * for the reference kinds (String, Map, Array) and fails for Boolean and Number.
     */
    static <T> T cast(Object value, Class<T> type, String where) {
        if (value == null && (type == java.lang.Boolean.class || type == Double.class)) {
            throw new ClassCastException(where + " is null, not " + type.getSimpleName());
        }
        if (value != null && !type.isInstance(value)) {
            throw new ClassCastException(where + " is " + of(value) + ", not " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
