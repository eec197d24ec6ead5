/*
 * Callback for the app-version lookup; it gets null when the read is cancelled.
 */
package com.qualera.tully.Firebase;

import com.google.firebase.database.DataSnapshot;

public interface FirebaseDatabaseEvents {
    void onLatestAppVersion(DataSnapshot dataSnapshot);
}
