package com.qualera.tully.redesign.controller.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.App;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.redesign.ui.fragment.studio.TracksStudioFragment;
import com.qualera.tully.services.AudioAnalyzeService;
import com.qualera.tully.wave.CatWaveView;
import com.qualera.tully.wave.Wavs;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsapp.JsAppStandIn;

/** The tracks studio as the main studio opens it (its player's studio button) for a project with a beat and two takes on the device. */
@RunWith(RobolectricTestRunner.class)
public class TracksStudioTest {
    private ActivityController<MainActivity> started;
    private MainActivity activity;
    private JsAppStandIn jsApp;
    private View screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        PreferenceUtil.getPref(activity).edit().clear().commit();
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed(TracksAudioControllerTest.SEED);
        File beat = wav("beat.wav", 12);
        wav("take1.wav", 6);
        wav("take2.wav", 4);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beat.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(12000, 0));

        TestPromise promise = new TestPromise();
        jsApp.openProject(1, promise);
        idle();
        activity.findViewById(R.id.studio_button_PD).performClick();
        idle();
        Fragment tracks = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(String.valueOf(tracks), tracks instanceof TracksStudioFragment);
        screen = tracks.requireView();
        list = screen.findViewById(R.id.fst_recycler);
        idle();
    }

    @After
    public void close() {
        started.pause().stop().destroy();
    }

    /** A take of clicks, one a second, in the asset folder. */
    private File wav(String name, int seconds) throws IOException {
        return Wavs.write(new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), name), 8000, Wavs.clicks(8000, seconds, 60, 10));
    }

    private void idle() throws InterruptedException {
        settle(list);
    }

    /** Runs the main looper until the list's background diffing has settled, then lays the list (if any) out. */
    static void settle(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 3000);
        }
    }

    private CatWaveView wave(int row) {
        return list.getChildAt(row).findViewById(R.id.it_waves);
    }

    /** The wave analyses started since the last call, for the given action (ACTION_AUDIO_PROJECT_RECORDING, ...). */
    private List<Intent> analyses(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(next.getStringExtra("ACTION"))) found.add(next);
        }
        return found;
    }

    @Test
    public void takesWithoutStoredWavesAreAnalysedStoredAndShownThenReadBackOnReopening() throws Exception {
        List<Intent> started = analyses("ACTION_AUDIO_PROJECT_RECORDING");
        assertEquals(1, started.size());
        Robolectric.buildService(AudioAnalyzeService.class, started.get(0)).create().startCommand(0, 1);
        for (int wait = 0; wave(2).getRawData().length == 0 && wait < 100; wait++) idle();
        assertEquals(6 * 20, wave(1).getRawData().length);
        assertEquals(4 * 20, wave(2).getRawData().length);
        assertTrue(wave(1).getRawData()[0] > 60);
        assertEquals(0, wave(1).getRawData()[5]);

        activity.getSupportFragmentManager().popBackStack();
        idle();
        activity.findViewById(R.id.studio_button_PD).performClick();
        idle();
        list = activity.getSupportFragmentManager().findFragmentById(R.id.main_container).requireView().findViewById(R.id.fst_recycler);
        idle();
        assertEquals(6 * 20, wave(1).getRawData().length);
        assertEquals(4 * 20, wave(2).getRawData().length);
        assertEquals(List.of(), analyses("ACTION_AUDIO_PROJECT_RECORDING"));
    }

    /** Starts recording with the given button, the microphone permission granted. */
    private void startRecording(int button) throws InterruptedException {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(button).performClick();
        idle();
        assertTrue(screen.findViewById(button).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fst_recording_container).getVisibility());
    }

    /** Records a little over a second, then stops with the same button and waits for the take's row. */
    private void stopRecording(int button) throws InterruptedException {
        Thread.sleep(1200);
        SystemClock.sleep(1000);  // past the buttons' double-click block
        screen.findViewById(button).performClick();
        for (int wait = 0; list.getAdapter().getItemCount() < 4 && wait < 50; wait++) idle();
        assertEquals(View.GONE, screen.findViewById(R.id.fst_recording_container).getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void recordAddsATakeToTheList() throws Exception {
        startRecording(R.id.fst_record_btn);
        stopRecording(R.id.fst_record_btn);
        String call = jsApp.getReceivedCalls().stream().filter(c -> c.startsWith("createProjectAsset")).findFirst().orElse("none");
        assertTrue(call, call.contains("PROJECT_RECORDING") && call.contains("Recording 1"));
    }

    @Test
    public void recordWhilePlayingStartsTheMixAndRecords() throws Exception {
        startRecording(R.id.fst_record_play_btn);
        assertTrue(MixAudioState.playing());
        assertEquals(3, MixAudioState.tracks());
        stopRecording(R.id.fst_record_play_btn);
        assertFalse(MixAudioState.playing());
    }
}
