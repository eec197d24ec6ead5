// Stand-in for React Native's WritableNativeMap: the bridge map, kept in a LinkedHashMap instead of native memory.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Numbers are stored as Double, as JS has only doubles: putInt(k, 3) reads back as getDouble 3.0,
 * and getInt truncates. Nested maps and arrays are kept by reference. Missing keys make the
 * getters throw NoSuchElementException; a wrong kind throws ClassCastException.
 */
public class WritableNativeMap implements WritableMap {

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    private Object value(String name) {
        if (!values.containsKey(name)) {
            throw new NoSuchElementException("No such key: " + name);
        }
        return values.get(name);
    }

    private <T> T value(String name, Class<T> type) {
        return ReadableType.cast(value(name), type, "Key " + name);
    }

    @Override
    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return value(name) == null;
    }

    @Override
    public ReadableType getType(String name) {
        return ReadableType.of(value(name));
    }

    @Override
    public String getString(String name) {
        return value(name, String.class);
    }

    @Override
    public int getInt(String name) {
        return value(name, Double.class).intValue();
    }

    @Override
    public double getDouble(String name) {
        return value(name, Double.class);
    }

    @Override
    public boolean getBoolean(String name) {
        return value(name, Boolean.class);
    }

    @Override
    public ReadableMap getMap(String name) {
        return value(name, ReadableMap.class);
    }

    @Override
    public ReadableArray getArray(String name) {
        return value(name, ReadableArray.class);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.put(entry.getKey(), WritableNativeArray.toJava(entry.getValue()));
        }
        return copy;
    }

    @Override
    public void putString(String key, String value) {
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

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putNull(String key) {
        values.put(key, null);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
