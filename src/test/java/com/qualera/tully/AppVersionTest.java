/*
 * Robolectric tests that write a version entry to the Firebase database, launch MainActivity,
 * drain the main looper and inspect the newest dialog. seed must run before start, because the
 * entry has to be in place when the activity starts. clearDatabase removes the whole globalConfig
 * node after each test, so an entry from one test never reaches the next.
 */
package com.qualera.tully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** On start MainActivity reads globalConfig/version/android and shows the update popup for a newer version. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    /** The app's own versionCode is 1 (manifest). */
    private static void seed(long versionCode, boolean showUpdatePopup, boolean mandatory) {
        // versionCode values 2 and 3 below count as newer than the app; 1 does not.
        Map<String, Object> android = new HashMap<>();
        android.put("versionCode", versionCode);
        android.put("showUpdatePopup", showUpdatePopup);
        android.put("mandatory", mandatory);
        android.put("title", "Update available");
        android.put("message", "Version " + versionCode + " is out.");
        FirebaseDatabase.getInstance().getReference().child("globalConfig/version/android").setValue(android);
    }

    private static Dialog start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs queued main-thread work, so a dialog posted during startup exists before it is
        // read.
        ShadowLooper.idleMainLooper();
        // Returns null when no dialog was shown, which the second test relies on.
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void clearDatabase() {
        FirebaseDatabase.getInstance().getReference().child("globalConfig").setValue(null);
    }

    @Test
    public void newerVersionShowsPopupThatOnlyMandatoryKeepsOpen() {
        seed(2, true, false);
        Dialog optional = start();
        assertTrue(optional.isShowing());
        assertEquals("Update available", ((TextView) optional.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Version 2 is out.", ((TextView) optional.findViewById(android.R.id.message)).getText().toString());
        // The non-mandatory popup can be dismissed; the mandatory one below cannot.
        assertTrue(shadowOf(optional).isCancelable());

        // After reseeding, getLatestDialog returns the second activity's popup, so its message is
        // checked to tell the two apart.
        seed(3, true, true);
        Dialog mandatory = start();
        assertTrue(mandatory.isShowing());
        assertEquals("Version 3 is out.", ((TextView) mandatory.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(mandatory).isCancelable());
    }

    @Test
    public void noPopupForSameVersionOrWhenTurnedOff() {
        seed(1, true, true);
        assertNull(start());
        // A newer version with showUpdatePopup false also shows nothing, even though mandatory is
        // true.
        seed(2, false, true);
        assertNull(start());
    }
}
