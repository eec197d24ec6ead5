// Stand-in for Firebase Realtime Database's DataSnapshot: the value found at one node of the in-memory tree.
package com.google.firebase.database;

import java.util.Map;

/**
 * The value is what was stored: a String, Boolean, Long, Double, or a Map of children; null when
 * nothing is stored there.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The snapshot of a child, by a name or a path such as "a/b". */
    public DataSnapshot child(String path) {
        return new DataSnapshot(DatabaseReference.find(value, path));
    }
}
