package com.qualera.tully.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.react.bridge.WritableNativeMap;
import com.qualera.tully.App;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.services.AudioAnalyzeService;
import com.reactlibrary.DriveModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jsapp.JsAppStandIn;

/** The main studio's player wave, key and BPM, for a project opened as the JS app opens it or a beat imported into a blank studio. */
@RunWith(RobolectricTestRunner.class)
public class StudioWaveTest {
    /**
     * Sample rate of the test WAVs; 4 seconds give 32000 samples.
     */
    private static final int RATE = 8000;
    /**
     * Pitches in Hz of a C major triad; the sample-based analysis must report key C from them.
     */
    private static final double[] C_MAJOR = {523.25, 659.26, 783.99};

    private ActivityController<MainActivity> started;
    private MainActivity activity;
    private JsAppStandIn jsApp;

    @Before
    public void start() {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
    }

    @After
    public void stop() {
        started.pause().stop().destroy();
    }

    /** A beat file of clicks in the asset folder, known to the media player. */
    private File beat(String name, int seconds, int millis, double... pitches) throws Exception {
        // Clicks at 120 BPM fall every RATE*60/120 = 4000 samples (0.5 s); with millis 10 each
        // burst is 80 samples, then silence.
        File file = Wavs.write(new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), name), RATE,
                Wavs.clicks(RATE, seconds, 120, millis, pitches));
        // Registers the file's duration (seconds*1000 ms) with Robolectric's media player under
        // this path, so the player accepts it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    /** Opens project 1, whose beat beat.wav carries that metadata (JSON fields besides its file name). */
    private void openProject(String beatMetadata) {
        // beatMetadata is spliced into the metadata object after localFileName, so it must be
        // empty or start with a comma.
        jsApp.seed("{'projects': [{'id': 1, 'title': 'Song'}], 'assets': [{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT',"
                + " 'title': 'Beat', 'metadata': {'localFileName': 'beat.wav'" + beatMetadata + "}}]}");
        TestPromise promise = new TestPromise();
        jsApp.openProject(1, promise);
        // Two seconds of looper time let the open finish before the promise is checked; the
        // promise's error text is the failure message.
        play(2000);
        assertTrue(promise.error, promise.resolved);
    }

    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The wave analyses started since the last call. */
    private List<Intent> analyses() {
        List<Intent> found = new ArrayList<>();
        // Drains the shadow application's queue of started services, so a later call returns only
        // services started since.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) found.add(next);
        return found;
    }

    /** Runs the analysis and waits until the player's wave shows data. */
    private CatWaveView analyse(Intent analysis) throws InterruptedException {
        Robolectric.buildService(AudioAnalyzeService.class, analysis).create().startCommand(0, 1);
        CatWaveView wave = activity.findViewById(R.id.audio_wave_PD);
        // At most 200 rounds of 50 ms real sleep plus 100 ms of looper time, about 10 s real and
        // 20 s simulated; the wave may still be empty on return.
        for (int wait = 0; wave.getRawData().length == 0 && wait < 200; wait++) {
            Thread.sleep(50);
            play(100);
        }
        return wave;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void beatWithoutStoredWaveIsAnalysedStoredAndShownThenReadBackOnReopening() throws Exception {
        // 4 s at 20 points per second gives 80 points; index 5 is at 0.25 s, between the clicks at
        // 0 and 0.5 s, so it is silent.
        beat("beat.wav", 4, 10);
        openProject("");
        List<Intent> started = analyses();
        assertEquals(1, started.size());
        CatWaveView wave = analyse(started.get(0));
        assertEquals(4 * 20, wave.getRawData().length);
        assertTrue(wave.getRawData()[0] > 60);
        assertEquals(0, wave.getRawData()[5]);

        // Reopening must show the stored wave and start no analysis.
        openProject("");
        assertEquals(4 * 20, ((CatWaveView) activity.findViewById(R.id.audio_wave_PD)).getRawData().length);
        assertEquals(List.of(), analyses());
    }

    @Test
    public void beatWhoseDataCarriesKeyAndBpmShowsThem() throws Exception {
        beat("beat.wav", 4, 10);
        // The key shows as given and 96.4 as 96; with both present the empty label is hidden.
        openProject(", 'key': 'Am', 'bpm': 96.4");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_tonality).getVisibility());
        assertEquals("Am", text(R.id.txt_tonality));
        assertEquals("96", text(R.id.txt_beat));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_empty_data).getVisibility());
    }

    @Test
    public void importedBeatWithoutBpmGetsItFromItsSamples() throws Exception {
        beat("click.wav", 8, 100, C_MAJOR);
        WritableNativeMap metadata = new WritableNativeMap();
        metadata.putString("localFileName", "click.wav");
        WritableNativeMap asset = new WritableNativeMap();
        asset.putInt("id", 30);
        asset.putString("type", "IMPORT_BEAT");
        asset.putString("title", "Click.wav");
        asset.putMap("metadata", metadata);
        TestPromise promise = new TestPromise();
        // An import with neither BPM nor key in its metadata, so the empty label shows until
        // analysis.
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class)
                .createProjectWithBeat(asset, promise);
        play(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_empty_data).getVisibility());

        Intent fromSamples = null;
        // Keeps the last started analysis that has a PATH extra.
        for (Intent analysis : analyses()) if (analysis.getStringExtra("PATH") != null) fromSamples = analysis;
        assertNotNull(fromSamples);
        analyse(fromSamples);
        assertEquals("C", text(R.id.txt_tonality));
        assertEquals(120, Integer.parseInt(text(R.id.txt_beat)), 3);
    }

    @Test
    public void draggingOnTheWaveSeeksAndTheLoopRangeSetsTheLoop() throws Exception {
        // With 20 s, a fraction f of the width is f*20 s, so the drag ending at 0.5 seeks to 0:10.
        beat("beat.wav", 20, 10);
        openProject("");
        activity.findViewById(R.id.play_button_PD).performClick();
        play(1000);
        View wave = activity.findViewById(R.id.audio_wave_PD);
        drag(wave, 0.1f, 0.3f, 0.5f);
        assertEquals("0:10", text(R.id.track_time_PD));

        activity.findViewById(R.id.loop_button_PD).performClick();
        play(100);
        View range = activity.findViewById(R.id.loop_range_PD);
        assertEquals(View.VISIBLE, range.getVisibility());
        // Gives the range bar the wave's width, so its fractions match the wave's time scale.
        range.layout(0, 0, wave.getWidth(), 40);
        // The minimum thumb moves to 0.5 (10 s) and the maximum to 0.6 (12 s); after 5 s of play
        // the position must stay in 10000 to 12100 ms, with 100 ms of slack.
        drag(range, 0.02f, 0.3f, 0.5f);
        drag(range, 0.98f, 0.8f, 0.6f);
        play(5000);
        int position = ((SeekBar) activity.findViewById(R.id.track_progress_PD)).getProgress();
        assertTrue("position " + position, position >= 10000 && position <= 12100);
    }

    /** A touch going down, moving and lifting at those fractions of the view's width. */
    private void drag(View view, float... at) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < at.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == at.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 50 ms apart at y 10; x scales with the view's current width, so the view
            // must already be laid out.
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, action, view.getWidth() * at[i], 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets the main looper handle what the touches posted.
        play(50);
    }
}
