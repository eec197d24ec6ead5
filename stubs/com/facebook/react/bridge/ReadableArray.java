// Stand-in for React Native's ReadableArray: read access to an array passed over the bridge.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {

    int size();

    boolean isNull(int index);

    ReadableType getType(int index);

    String getString(int index);

    int getInt(int index);

    double getDouble(int index);

    boolean getBoolean(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    /** Plain Java copy: nested maps and arrays become HashMap / ArrayList, numbers are Double. */
    ArrayList<Object> toArrayList();
}
