package com.qualera.tully.redesign.controller.tracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.qualera.tully.redesign.common.ProjectExtKt.getMainBeatFile;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.qualera.tully.App;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.MainActivity;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.redesign.controller.AudioStatus;
import com.qualera.tully.redesign.controller.ControllerConfiguration;
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

import jsapp.JsAppStandIn;

/** The tracks studio's player: a project's beat and recordings from the JS side, mixed through the MixAudio stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TracksAudioControllerTest {
    static final String SEED = "{'projects': [{'id': 1, 'title': 'Song'}], 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat', 'metadata': {'localFileName': 'beat.wav'}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'metadata': {'localFileName': 'take1.wav'}},"
            + "{'id': 22, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 2', 'metadata': {'localFileName': 'take2.wav'}}]}";

    private TracksAudioController controller;
    private TracksStudioViewModel viewModel;
    private ActivityController<MainActivity> started;
    private MainActivity activity;

    /** A silent 16-bit mono PCM WAV of that length at 8 kHz in the app's asset folder, with its duration known to the retriever. */
    private static void wav(MainActivity activity, String name, int millis) throws IOException {
        File file = new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), name);
        int data = 8000 * 2 * millis / 1000;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeInt(Integer.reverseBytes(1 | 1 << 16));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(2 | 16 << 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            out.setLength(44 + data);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
    }

    /** The beat (12 s) and the two takes (6 s, 4 s) of SEED. */
    static void wavs(MainActivity activity) throws IOException {
        wav(activity, "beat.wav", 12000);
        wav(activity, "take1.wav", 6000);
        wav(activity, "take2.wav", 4000);
    }

    @Before
    public void start() throws IOException {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        PreferenceUtil.getPref(activity).edit().clear().commit();
        JsAppStandIn.install(App.getInstance().getCurrentReactContext()).seed(SEED);
        wavs(activity);
        viewModel = KoinJavaComponent.get(TracksStudioViewModel.class);
        viewModel.observeProject("1");
        viewModel.loadRecordings("1");
        shadowOf(Looper.getMainLooper()).idle();
        Project project = viewModel.getProjectLiveData().getValue();
        List<Recording> recordings = viewModel.getRecordingsLiveData().getValue();
        assertEquals(2, recordings.size());
        // As TrackListViewController does when it shows the list: the beat's length from its file.
        project.getBeat().setDuration(Utils.getDuration(getMainBeatFile(project)));
        controller = new TracksAudioController(new ControllerConfiguration(activity, activity, activity), project, viewModel);
        controller.setRecordings(recordings);
    }

    @After
    public void close() {
        started.pause().stop().destroy();
    }

    private static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseSeekAndRewindMoveTheMix() throws InterruptedException {
        controller.toggleMedia();
        assertEquals(AudioStatus.PLAYING, controller.getAudioStatus());
        assertEquals("beat and both recordings", 3, MixAudioState.tracks());
        pass(300);
        int position = controller.getMediaCurrentPosition();
        assertTrue("the position follows the clock: " + position, position >= 250 && position < 2000);
        assertTrue(viewModel.getTrackProgressLiveData().getValue() > 0);

        controller.toggleMedia();
        assertEquals(AudioStatus.PAUSED, controller.getAudioStatus());
        position = controller.getMediaCurrentPosition();
        pass(200);
        assertEquals("paused, it stays", position, controller.getMediaCurrentPosition());

        controller.seekMedia(7000);
        assertEquals(7000, controller.getMediaCurrentPosition());
        controller.rewind(false);
        assertEquals("back by rewind_step_millis", 2000, controller.getMediaCurrentPosition());
        controller.rewind(true);
        assertEquals(7000, controller.getMediaCurrentPosition());
        controller.rewind(true);
        assertEquals("forward within a step of the end wraps to the start", 0, controller.getMediaCurrentPosition());
    }

    @Test
    public void volumesAndLoopDeltasReachTheMixer() {
        controller.toggleMedia();
        controller.updateVolume(1, 0);
        assertEquals(0, MixAudioState.volume(1));
        assertEquals(50, MixAudioState.volume(0));
        controller.updateVolumeByList(java.util.Arrays.asList(10, 20, 30), 2);
        assertEquals(30, MixAudioState.volume(2));
        controller.updateVolumeForAll(80);
        assertEquals(80, MixAudioState.volume(0));
        assertEquals(80, MixAudioState.volume(2));

        controller.updateDynamicDeltas(new LoopProgressList(Collections.singletonList(new LoopProgress(2, 1500, 3000))));
        assertArrayEquals(new double[]{1500, 3000}, MixAudioState.loop(2), 0);
        assertArrayEquals("other tracks keep no loop", new double[]{-1, -1}, MixAudioState.loop(1), 0);
    }

    @Test
    public void theEndStopsTheMixUnlessRepeatIsOn() throws InterruptedException {
        controller.toggleMedia();
        controller.seekMedia(11900);
        pass(250);
        pass(600);
        assertEquals(AudioStatus.STOPPED, controller.getAudioStatus());

        controller.repeatToggle();
        controller.toggleMedia();
        controller.seekMedia(11900);
        pass(250);
        pass(600);
        assertEquals(AudioStatus.PLAYING, controller.getAudioStatus());
        assertTrue("repeat starts over: " + controller.getMediaCurrentPosition(), controller.getMediaCurrentPosition() < 1000);
    }

    @Test
    public void oneTrackPlaysAloneAndADraggedRowTakesItsLoopAlong() {
        controller.startOneTrack(2);
        assertEquals(AudioStatus.PLAYING, controller.getAudioStatus());
        assertEquals("only the chosen track is in the mixer", 1, MixAudioState.tracks());

        controller.updateDynamicDeltas(new LoopProgressList(java.util.Arrays.asList(null, new LoopProgress(1, 500, 2500), null)));
        controller.updatePlayerDragAndDrop(1, 2);
        assertEquals("Take 2", controller.getRecordingList().get(0).getName());
        assertEquals("Take 1", controller.getRecordingList().get(1).getName());
        controller.toggleMedia();
        assertArrayEquals("the loop entry follows its row to position 2", new double[]{500, 2500}, MixAudioState.loop(2), 0);
    }

    @Test
    public void theSavedLatencyOffsetLeadsTheRecordingsNotTheBeat() {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 120).commit();
        controller.toggleMedia();
        assertEquals(0, MixAudioState.lead(0));
        assertEquals(120, MixAudioState.lead(1));
        assertEquals(120, MixAudioState.lead(2));
    }
}
