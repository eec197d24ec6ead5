// Stand-in for React Native's ReadableMap: read access to a map passed over the bridge.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {

    boolean hasKey(String name);

    /** True when the key holds null; throws NoSuchElementException for a missing key. */
    boolean isNull(String name);

    ReadableType getType(String name);

    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /** Plain Java copy: nested maps and arrays become HashMap / ArrayList, numbers are Double. */
    HashMap<String, Object> toHashMap();
}
