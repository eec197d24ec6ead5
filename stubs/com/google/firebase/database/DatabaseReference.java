// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads are answered on the main thread, after the call returns, as Firebase does. Values are
 * stored as given (setValue below the root); maps are copied into the tree, and null removes
 * the node.
 */
public class DatabaseReference extends Query {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** The tree is all in memory, so there is nothing more to keep. */
    public void keepSynced(boolean keepSynced) {
    }

    public void setValue(Object value) {
        synchronized (database) {
            Map<String, Object> parent = database.root;
            String[] segments = path.split("/");
            for (int i = 0; i < segments.length - 1; i++) {
                if (!(parent.get(segments[i]) instanceof Map)) {
                    parent.put(segments[i], new HashMap<String, Object>());
                }
                parent = cast(parent.get(segments[i]));
            }
            String last = segments[segments.length - 1];
            if (value == null) {
                parent.remove(last);
            } else {
                // Non-map values are kept as given, so an Integer reads back as an Integer;
                // Firebase gives integers back as Long.
                parent.put(last, value instanceof Map ? copy((Map<?, ?>) value) : value);
            }
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot;
        synchronized (database) {
            Object node = path.isEmpty() ? database.root : find(database.root, path);
            snapshot = new DataSnapshot(node instanceof Map ? copy((Map<?, ?>) node) : node);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    /** The value at a path below node, or null. */
    static Object find(Object node, String path) {
        for (String segment : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            copy.put(String.valueOf(entry.getKey()), value instanceof Map ? copy((Map<?, ?>) value) : value);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object node) {
        return (Map<String, Object>) node;
    }
}
