// Stand-in for Firebase Realtime Database's ChildEventListener; the app's event models only hold it.
package com.google.firebase.database;

public interface ChildEventListener {
}
