/*
 * Drives the DriveModule native module the way JavaScript calls it, through the React context the
 * app holds once MainActivity is up. Each call's outcome is checked through TestPromise's
 * resolved, value and error fields. Before every test a fresh MainActivity is set up, then the
 * application's current ReactContext is read and the module is looked up in its catalyst instance.
 * The tests cover the exported constants, init, boolean and string preferences, audio output,
 * restarting the activity and launching another installed app.
 */
package com.qualera.tully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.ReactContext;
import com.reactlibrary.DriveModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app's start and DriveBridge's own jobs, called as the JS app calls them. */
@RunWith(RobolectricTestRunner.class)
public class DriveBridgeTest {
    private ActivityController<MainActivity> controller;
    private ReactContext reactContext;
    private DriveModule bridge;

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible before the React
        // context is read on the next line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = App.getInstance().getCurrentReactContext();
        bridge = reactContext.getCatalystInstance().getNativeModule(DriveModule.class);
    }

    @Test
    public void driveBridgeIsRegisteredWithItsConstants() {
        assertNotNull(bridge);
        assertEquals("DriveBridge", bridge.getName());
        assertEquals("Locale.Selected.Language", bridge.getConstants().get("PREF_KEY_LANG_CODE"));
        assertEquals(DriveModule.TYPE_AUDIO_OUTPUT_BLUETOOTH, bridge.getConstants().get("TYPE_AUDIO_OUTPUT_BLUETOOTH"));
        // The count pins the whole constants map: adding or removing any exported constant moves
        // it off nine and fails this test.
        assertEquals(9, bridge.getConstants().size());
    }

    @Test
    public void initResolvesThroughMainActivityAndRejectsWithoutIt() {
        TestPromise promise = new TestPromise();
        bridge.init(true, promise);
        assertTrue(promise.resolved);

        // Destroying the activity leaves the bridge with no current activity, and in that case
        // init rejects with the message below instead of resolving.
        controller.pause().stop().destroy();
        TestPromise noActivity = new TestPromise();
        bridge.init(true, noActivity);
        assertEquals("Not implemented yet", noActivity.error);
    }

    @Test
    public void preferencesRoundTrip() {
        TestPromise read = new TestPromise();
        // One promise is reused for all four reads, so each assertion sees what the latest call
        // left in it. A key never written reads back as false for booleans and null for strings.
        bridge.getBooleanPrefItem("never", read);
        assertEquals(false, read.value);
        bridge.getStringPrefItem("never", read);
        assertNull(read.value);

        // The setters' promises are not checked; the reads after them show the writes took effect.
        bridge.setBooleanPrefItem("flag", true, new TestPromise());
        bridge.setStringPrefItem("lang", "fr", new TestPromise());
        bridge.getBooleanPrefItem("flag", read);
        assertEquals(true, read.value);
        bridge.getStringPrefItem("lang", read);
        assertEquals("fr", read.value);
    }

    @Test
    public void audioOutputIsSetAndRead() {
        TestPromise set = new TestPromise();
        bridge.setAudioOutput(DriveModule.TYPE_AUDIO_OUTPUT_SPEAKER, set);
        assertTrue(set.resolved);
        TestPromise read = new TestPromise();
        bridge.getAudioOutput(read);
        assertEquals(DriveModule.TYPE_AUDIO_OUTPUT_SPEAKER, read.value);

        TestPromise headphones = new TestPromise();
        // No headphones are connected in the test, so choosing that output rejects with the
        // prompt. A string that matches none of the output constants rejects with a separate
        // message.
        bridge.setAudioOutput(DriveModule.TYPE_AUDIO_OUTPUT_HEADPHONES, headphones);
        assertEquals("Please connect headphones to select this output option.", headphones.error);
        TestPromise unknown = new TestPromise();
        bridge.setAudioOutput("TYPE_AUDIO_OUTPUT_RADIO", unknown);
        assertEquals("Incorrect type", unknown.error);
    }

    @Test
    public void restartRecreatesTheActivity() {
        MainActivity first = controller.get();
        bridge.restart();
        // Runs whatever is queued on the main looper, so any recreation that restart() posted has
        // happened before the current activity is compared with the first one.
        ShadowLooper.idleMainLooper();
        assertNotSame(first, reactContext.getCurrentActivity());
        assertTrue(reactContext.getCurrentActivity() instanceof MainActivity);
    }

    @Test
    public void importFromOutsideOpensTheOtherApp() {
        ComponentName other = new ComponentName("com.example.recorder", "com.example.recorder.Main");
        // The package manager shadow knows the other app only once it has an activity with a
        // MAIN/LAUNCHER filter, which is what a launch intent for that package resolves against.
        shadowOf(App.getInstance().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(App.getInstance().getPackageManager()).addIntentFilterForActivity(other, launcher);

        TestPromise promise = new TestPromise();
        bridge.importFromOutside("com.example.recorder", promise);
        assertTrue(promise.resolved);
        // The launch is recorded on MainActivity's shadow, so it was started from the current
        // activity.
        assertEquals("com.example.recorder",
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getPackageName());

        TestPromise unknown = new TestPromise();
        // A package with no registered activity leaves the promise unresolved with an error set.
        bridge.importFromOutside("com.example.missing", unknown);
        assertFalse(unknown.resolved);
        assertNotNull(unknown.error);
    }
}
