package com.qualera.tully.Firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * This is a general data access class that contains common queries used to retrieve commonly
 * used data across the app. The constructor loads a reference of a presenter class that
 * will be notified of main events so it can update the views accordingly.
 */
public class FirebaseData {

  private final FirebaseDatabaseEvents firebaseDatabaseEvents;

  /**
   * The events object gets every result, including failures, so it must not be null.
   */
  public FirebaseData(FirebaseDatabaseEvents firebaseDatabaseEvents) {
    this.firebaseDatabaseEvents = firebaseDatabaseEvents;
  }

  /**
   * Get the app latest version from Firebase RT-DB. To update check the node under global config in the RT-DB
   * on Firebase console
   */
  public void getLatestAppVersion(){
    DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child
        (Constants.ANDROID_VERSION);

    // Keeps this node cached locally, so the single read can be answered from cache while offline.
    reference.keepSynced(true);
    reference.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        firebaseDatabaseEvents.onLatestAppVersion(dataSnapshot);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // A cancelled read is passed on as null, so onLatestAppVersion must treat null as "version
        // unknown".
        firebaseDatabaseEvents.onLatestAppVersion(null);
      }
    });
  }
}
