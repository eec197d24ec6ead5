/*
 * Tests the latency offset screen opened through DriveModule.openLatencyFixer. The screen shows
 * the saved offset as a label and a seek bar, runs a metronome that plays a click and lights grid
 * cells in step, and has save, reset and back buttons. Time is moved by hand on the main looper's
 * shadow, so every timing check is an exact point on Robolectric's clock measured from open(). The
 * offset lives in PreferenceUtil's store under one key, written before open() to set up a case and
 * read back after a save.
 */
package com.qualera.tully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.native_.SuperpoweredEngineState;
import com.qualera.tully.redesign.ui.fragment.latency.LatencyOffsetFragment;
import com.reactlibrary.DriveModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The latency screen, opened as the JS app opens it: DriveBridge.openLatencyFixer(). */
@RunWith(RobolectricTestRunner.class)
public class LatencyOffsetTest {
    private MainActivity activity;
    private DriveModule bridge;
    /**
     * idle() runs what is due now; idleFor() moves the clock on and runs everything that falls
     * due.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class);
        // PreferenceUtil keeps its first store for the whole run, so each test starts it empty.
        PreferenceUtil.getPref(activity).edit().clear().commit();
    }

    private View open() {
        bridge.openLatencyFixer();
        main.idle();
        // The fragment is looked up only after idling, once queued fragment transactions have run.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof LatencyOffsetFragment);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container).requireView();
    }

    private int savedOffset() {
        // Returns -1 when the key was never written, which keeps "never saved" apart from a saved
        // zero.
        return PreferenceUtil.getPref(activity).getInt("LATENCY_OFFSET_MS", -1);
    }

    private static int litLights(View screen) {
        GridLayout grid = screen.findViewById(R.id.grid_lights);
        int lit = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shadowOf(grid.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.bg_light) {
                // Lit cells must form a prefix of the grid. With cells 0 and 2 lit, for example,
                // index 2 meets a count of 1 and the assertion fails.
                assertEquals("lights go on in order", i, lit++);
            }
        }
        return lit;
    }

    @Test
    public void openLatencyFixerShowsTheSavedOffsetAndBackReturns() {
        View screen = open();
        // With the store cleared, the screen shows a zero offset.
        assertEquals("-0ms", ((TextView) screen.findViewById(R.id.text_latency_offset)).getText().toString());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());

        screen.findViewById(R.id.back_button).performClick();
        main.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
    }

    @Test
    public void clickPlaysOnceASecondLessTheOffsetAndLightsStep() {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 120).commit();
        View screen = open();
        assertEquals("metronome_click", SuperpoweredEngineState.loadedSound());

        // Worked timing for an offset of 120 ms: clicks come at 880 ms and every whole second
        // after, and each light comes 120 ms after its click, at 1000 ms, 2000 ms and so on. At
        // 850 ms nothing has played, at 950 ms there is one click and no light, and at 1500 ms
        // there is one light.
        main.idleFor(Duration.ofMillis(850));
        assertEquals(0, SuperpoweredEngineState.plays());
        main.idleFor(Duration.ofMillis(100));
        assertEquals("the first click comes 1000 - 120 ms after the screen shows", 1, SuperpoweredEngineState.plays());
        assertEquals("its light comes the offset later", 0, litLights(screen));
        main.idleFor(Duration.ofMillis(550));
        assertEquals(1, litLights(screen));

        // Drawn frames move Robolectric's clock on a little, so each check sits half a second from the events.
        for (int second = 2; second <= 12; second++) {
            // Check k falls at k seconds plus 500 ms. That is after click k (k·1000 − 120 ms) and
            // light k (k seconds), and before click k+1.
            main.idleFor(Duration.ofSeconds(1));
            assertEquals(second, SuperpoweredEngineState.plays());
            assertEquals(second, litLights(screen));
        }
        // At 13.5 s the thirteenth click and its light have come, yet no cell is lit: after twelve
        // lit cells, the next step starts the grid over.
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(13, SuperpoweredEngineState.plays());
        assertEquals("a full grid starts again", 0, litLights(screen));
    }

    @Test
    public void savingStoresTheOffsetShowsTheMessageAndReturns() {
        View screen = open();
        ((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(120);
        assertEquals("-120ms", ((TextView) screen.findViewById(R.id.text_latency_offset)).getText().toString());

        screen.findViewById(R.id.btn_save).performClick();
        // The value is read straight after the click with no idling, so the save writes it
        // synchronously.
        assertEquals(120, savedOffset());
        // Half a second after the save, the saved message shows in the activity's message view;
        // within four more seconds the screen has closed.
        main.idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.toast_latency_offset_saved),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        main.idleFor(Duration.ofSeconds(4));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
    }

    @Test
    public void leavingBetweenAClickAndItsLightStopsTheMetronome() {
        // With a 500 ms offset, the first click plays at 500 ms and its light is due at 1000 ms,
        // so at 600 ms the light is still queued.
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 500).commit();
        View screen = open();
        main.idleFor(Duration.ofMillis(600));
        assertEquals(1, SuperpoweredEngineState.plays());
        // The click's light is still pending; it must not run once the fragment is gone.
        screen.findViewById(R.id.back_button).performClick();
        main.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
        // Leaving also unloads the click sound.
        assertNull(SuperpoweredEngineState.loadedSound());
        // Idling well past the light's due time lets any callback still queued run inside this
        // test.
        main.idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void resetSetsTheOffsetToZero() {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 120).commit();
        View screen = open();
        assertEquals("-120ms", ((TextView) screen.findViewById(R.id.text_latency_offset)).getText().toString());

        screen.findViewById(R.id.btn_reset).performClick();
        // Reset changes the label at once. Saving afterwards writes 0, which savedOffset tells
        // apart from an unset key.
        assertEquals("-0ms", ((TextView) screen.findViewById(R.id.text_latency_offset)).getText().toString());
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(0, savedOffset());
    }
}
