// Stand-in for React Native's WritableNativeArray: the bridge array, kept in an ArrayList instead of native memory.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Numbers are stored as Double, as JS has only doubles; getInt truncates. Nested maps and arrays
 * are kept by reference. A wrong kind throws ClassCastException, a bad index
 * IndexOutOfBoundsException.
 */
public class WritableNativeArray implements WritableArray {

    private final ArrayList<Object> values = new ArrayList<>();

    private <T> T value(int index, Class<T> type) {
        return ReadableType.cast(values.get(index), type, "Index " + index);
    }

    /** A stored value as plain Java: maps to HashMap, arrays to ArrayList, the rest unchanged. */
    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public boolean isNull(int index) {
        return values.get(index) == null;
    }

    @Override
    public ReadableType getType(int index) {
        return ReadableType.of(values.get(index));
    }

    @Override
    public String getString(int index) {
        return value(index, String.class);
    }

    @Override
    public int getInt(int index) {
        return value(index, Double.class).intValue();
    }

    @Override
    public double getDouble(int index) {
        return value(index, Double.class);
    }

    @Override
    public boolean getBoolean(int index) {
        return value(index, Boolean.class);
    }

    @Override
    public ReadableMap getMap(int index) {
        return value(index, ReadableMap.class);
    }

    @Override
    public ReadableArray getArray(int index) {
        return value(index, ReadableArray.class);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>(values.size());
        for (Object value : values) {
            copy.add(toJava(value));
        }
        return copy;
    }

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public void pushInt(int value) {
        values.add((double) value);
    }

    @Override
    public void pushDouble(double value) {
        values.add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        values.add(value);
    }

    @Override
    public void pushNull() {
        values.add(null);
    }

    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        values.add(value);
    }

    @Override
    public String toString() {
        return toArrayList().toString();
    }
}
