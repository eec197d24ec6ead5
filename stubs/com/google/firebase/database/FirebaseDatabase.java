// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree of nested maps for the app.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final Map<String, Object> root = new HashMap<>();

    private FirebaseDatabase() {
    }

    /**
     * Works without FirebaseApp; the real getInstance throws when no default app is initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
