package com.qualera.tully.redesign.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualera.tully.App;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.services.download.AssetListService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;
import jsapp.JsAppStandIn;

/** AudioMixOutputFragment mixes the tracks' WAV files through the MixAudioOutput library and sends the mix to the JS side. */
@RunWith(RobolectricTestRunner.class)
public class AudioMixOutputTest {
    private static final int RATE = 8000;
    private MainActivity activity;
    private JsAppStandIn jsApp;
    private File folder;
    private final Project project = new Project();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed("{'projects': [{'id': 1, 'title': 'Song'}]}");
        folder = Utils.getDirectory(activity, Constants.ASSET_FOLDER);
        project.setId("1");
        project.setProject_name("Song");
        project.setCatalogId(7);
    }

    @Test
    public void mixOfTwoTracksIsWrittenAndSentAsProjectMix() throws Exception {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 0).commit();
        short[] beat = samples(800, 0);
        short[] take = samples(400, 7);
        List<Recording> tracks = List.of(track("beat.wav", beat, 100, 0, true), track("take.wav", take, 100, 0, false));

        File mix = mixOf(tracks, project.getMixIndexNext());

        short[] out = read(mix);
        assertEquals(800, out.length);
        for (int i = 0; i < out.length; i++) {
            assertEquals("sample " + i, beat[i] + (i < take.length ? take[i] : 0), out[i]);
        }
        String call = created();
        assertTrue(call, call.contains("PROJECT_MIX") && call.contains("Mix 1.wav") && call.contains(mix.getName()));
        assertEquals(2, project.getMixIndexNext());
    }

    @Test
    public void volumeStartDeltaLatencyAndClippingShapeTheMix() throws Exception {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 10).commit();
        short[] beat = new short[400];
        Arrays.fill(beat, (short) 30000);
        short[] take = samples(400, 3);
        // the take starts 20 ms (160 frames) into the mix at half volume, read 10 ms (80 frames) ahead
        List<Recording> tracks = List.of(track("loud.wav", beat, 100, 0, true), track("late.wav", take, 50, 20, false));

        short[] out = read(mixOf(tracks, 1));

        assertEquals(160 + 320, out.length);
        for (int i = 0; i < out.length; i++) {
            int sum = (i < 400 ? 30000 : 0) + (i >= 160 ? take[i - 160 + 80] * 50 / 100 : 0);
            assertEquals("sample " + i, Math.max(-32768, Math.min(32767, sum)), out[i]);
        }
    }

    @Test
    public void missingTrackIsDownloadedBeforeTheMix() throws Exception {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 0).commit();
        ApiServer api = ApiServer.start("token");
        try {
            File served = Files.createTempDirectory("served").toFile();
            short[] take = samples(300, 5);
            Recording missing = track("remote.wav", take, 100, 0, false);
            Files.move(new File(missing.getLocalPath()).toPath(), new File(served, "remote.wav").toPath());
            missing.setDownloadURL(api.serveFiles(served) + "remote.wav");
            missing.setSize(44 + take.length * 2);

            open(List.of(track("beat.wav", samples(200, 0), 100, 0, true), missing), 1);
            assertTrue(created().isEmpty());
            Robolectric.buildService(AssetListService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
            awaitResult();

            assertTrue(created().contains("PROJECT_MIX"));
            assertArrayEquals(take, read(new File(folder, "remote.wav")));
        } finally {
            api.stop();
        }
    }

    @Test
    public void unreadableTrackStopsTheMixWithItsMessage() throws Exception {
        Recording missing = track("gone.wav", samples(10, 1), 100, 0, false);
        Files.write(new File(folder, "gone.wav").toPath(), "not a wav".getBytes());

        show(List.of(track("beat.wav", samples(100, 0), 100, 0, true), missing), 1);

        assertEquals(activity.getString(R.string.error_converting_audio), ShadowToast.getTextOfLatestToast());
        assertFalse(jsApp.getReceivedCalls().toString().contains("createProjectAsset"));
    }

    private static short[] samples(int count, int seed) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = (short) ((i * 37 + seed * 101) % 2000 - 1000);
        }
        return s;
    }

    private Recording track(String name, short[] samples, int volume, long deltaStart, boolean beat) throws IOException {
        File file = new File(folder, name);
        ByteBuffer data = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            data.putShort(s);
        }
        Files.write(file.toPath(), data.array());
        Recording recording = new Recording();
        recording.setId(name);
        recording.setName(name);
        recording.setTid(name);
        recording.setProjectId("1");
        recording.setLocalPath(file.getAbsolutePath());
        recording.setDeltaStart(deltaStart);
        recording.setMainRecording(beat);
        AEffect effect = new AEffect(0);
        effect.setProgress(volume);
        recording.setAudioAEffect(new ArrayList<>(List.of(effect)));
        return recording;
    }

    private void show(List<Recording> tracks, int mixIndex) throws InterruptedException {
        open(tracks, mixIndex);
        awaitResult();
    }

    private void open(List<Recording> tracks, int mixIndex) {
        AudioMixOutputFragment.Companion.newInstance(new ArrayList<>(tracks), com.qualera.tully.Utils.Constants.MULTITRACK_TYPE.WITH_BEAT, mixIndex, project)
                .show(activity.getSupportFragmentManager(), "AudioMixOutputFragment");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the mix (or a download) works in the background, until a toast or the new asset. */
    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && !created().contains("createProjectAsset"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private File mixOf(List<Recording> tracks, int mixIndex) throws Exception {
        List<String> before = Arrays.asList(folder.list());
        show(tracks, mixIndex);
        for (File file : folder.listFiles()) {
            if (!before.contains(file.getName())) {
                return file;
            }
        }
        throw new AssertionError("no mix written; calls " + jsApp.getReceivedCalls());
    }

    private String created() {
        for (String call : jsApp.getReceivedCalls()) {
            if (call.startsWith("createProjectAsset")) {
                return call;
            }
        }
        return "";
    }

    private static short[] read(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(bytes, 0, 4));
            assertEquals(RATE, data.getInt(24));
            short[] out = new short[data.getInt(40) / 2];
            data.position(44);
            data.asShortBuffer().get(out);
            return out;
        }
    }
}
