/*
 * Robolectric tests for creating a mix from the tracks studio. Each test formats SEED with Take
 * 1's start delay and Take 2's download URL, writes sample arrays as WAV files, opens project 1
 * and sets row volumes. It then picks the menu's mix entry and idles the main looper until a toast
 * appears or a new createProjectAsset call arrives. The mix file is the one file that appeared in
 * screen.assets during the run. read() turns it back into samples, which the test compares with
 * sums it computes itself. createMix() records the asset count in sentBefore, which awaitResult()
 * then compares against, so createMix must run first.
 */
package com.qualera.tully.redesign.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.R;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.redesign.ui.fragment.studio.TracksStudioScreen;
import com.qualera.tully.services.download.AssetListService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

/**
 * Create mix from the tracks studio's multitrack menu: AudioMixOutputFragment mixes the tracks' WAV files through the
 * MixAudioOutput library and sends the mix to the JS side. The project has a beat and two takes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMixOutputTest {
    /**
     * A format string: %d fills Take 1's deltaStart and %s fills Take 2's mediaUrl. Only Take 2
     * has a file block, so only Take 2 can be downloaded when missing.
     */
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'Song'}], 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat', 'metadata': {'localFileName': 'beat.wav'}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'metadata': {'localFileName': 'take1.wav', 'deltaStart': %d}},"
            + "{'id': 22, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 2', 'metadata': {'localFileName': 'take2.wav'},"
            + " 'file': {'fileName': 'take2.wav', 'size': 644, 'mediaUrl': '%s'}}]}";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private TracksStudioScreen screen;
    private ApiServer api;
    /**
     * How many createProjectAsset calls existed when the last createMix began. awaitResult stops
     * once the count grows.
     */
    private long sentBefore;

    /** The studio for SEED with take 1 starting deltaStart ms into the song and take 2 at url. */
    private void open(int deltaStart, String url) throws Exception {
        screen = new TracksStudioScreen(String.format(SEED, deltaStart, url));
    }

    @After
    public void close() throws ReflectiveOperationException {
        // Both checks are needed because screen stays null if a test fails before open(), and only
        // one test starts api.
        if (screen != null) screen.close();
        if (api != null) api.stop();
    }

    @Test
    public void mixOfTwoTracksIsWrittenAndSentAsProjectMix() throws Exception {
        open(0, "");
        // No latency offset, so every track is read from its start.
        PreferenceUtil.getPref(screen.activity).edit().putInt("LATENCY_OFFSET_MS", 0).commit();
        short[] beat = TracksStudioScreen.samples(800, 0);
        short[] take1 = TracksStudioScreen.samples(400, 7);
        short[] take2 = TracksStudioScreen.samples(600, 3);
        screen.wav("beat.wav", beat);
        screen.wav("take1.wav", take1);
        screen.wav("take2.wav", take2);
        screen.open(1);
        // At volume 100 each track adds its samples unscaled.
        for (int row = 0; row < 3; row++) volume(row, 100);

        File mix = mixOf();

        short[] out = read(mix);
        // The mix is as long as the longest track, the 800-sample beat.
        assertEquals(800, out.length);
        for (int i = 0; i < out.length; i++) {
            // Each output sample is the sum of the tracks that still have a sample at i. Shorter
            // takes add 0 after their end.
            assertEquals("sample " + i, beat[i] + (i < take1.length ? take1[i] : 0) + (i < take2.length ? take2[i] : 0), out[i]);
        }
        String call = created();
        assertTrue(call, call.contains("PROJECT_MIX") && call.contains("Mix 1.wav") && call.contains(mix.getName()));

        // Done: the next mix of the project takes the next index.
        mixDialog().requireView().findViewById(R.id.btn_okay).performClick();
        screen.idle();
        mixOf();
        // The second mix of the project is named "Mix 2.wav".
        assertTrue(created(), created().contains("Mix 2.wav"));
    }

    @Test
    public void volumeStartDeltaLatencyAndClippingShapeTheMix() throws Exception {
        open(20, "");
        PreferenceUtil.getPref(screen.activity).edit().putInt("LATENCY_OFFSET_MS", 10).commit();
        short[] beat = new short[400];
        Arrays.fill(beat, (short) 30000);
        short[] take = TracksStudioScreen.samples(400, 3);
        screen.wav("beat.wav", beat);
        screen.wav("take1.wav", take);
        screen.wav("take2.wav", TracksStudioScreen.samples(4000, 5));
        screen.open(1);
        // the take starts 20 ms (160 frames) into the mix at half volume, read 10 ms (80 frames) ahead; take 2 is silenced
        volume(0, 100);
        volume(2, 0);

        short[] out = read(mixOf());

        // The take starts at frame 160 and is read 80 frames in, so 400 − 80 = 320 frames remain.
        // It ends at frame 480, past the beat's 400.
        assertEquals(160 + 320, out.length);
        for (int i = 0; i < out.length; i++) {
            // Take 1's row was not set, so it mixes at the default 50. At i = 200, for example,
            // the sum is 30000 + take[120] / 2, clipped to the 16-bit range.
            int sum = (i < 400 ? 30000 : 0) + (i >= 160 ? take[i - 160 + 80] * 50 / 100 : 0);
            assertEquals("sample " + i, Math.max(-32768, Math.min(32767, sum)), out[i]);
        }
    }

    @Test
    public void missingTrackIsDownloadedBeforeTheMix() throws Exception {
        api = ApiServer.start("token");
        // Take 2 exists only in the served folder, at the server's file URL, not in the studio's
        // assets.
        open(0, api.serveFiles(served.getRoot()) + "take2.wav");
        short[] take = TracksStudioScreen.samples(300, 5);
        TracksStudioScreen.wav(served.newFile("take2.wav"), take);
        screen.wav("beat.wav", TracksStudioScreen.samples(200, 0));
        screen.wav("take1.wav", TracksStudioScreen.samples(100, 1));
        screen.open(1);

        createMix();
        // The mix waits for the download, so no asset is sent yet.
        assertTrue(created().isEmpty());
        screen.runService(AssetListService.class, 1);
        awaitResult();

        assertTrue(created().contains("PROJECT_MIX"));
        // The downloaded copy holds the same samples as the served file.
        assertArrayEquals(take, read(new File(screen.assets, "take2.wav")));
    }

    @Test
    public void unreadableTrackStopsTheMixWithItsMessage() throws Exception {
        // Take 2 holds text, so it cannot be read as a WAV.
        openWithUnreadableTake();

        createMix();
        awaitResult();

        assertEquals(screen.activity.getString(R.string.error_converting_audio), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.jsApp.getReceivedCalls().toString().contains("createProjectAsset"));
    }

    @Test
    public void unreadableTrackAfterTheDialogIsClosedEndsTheMixQuietly() throws Exception {
        openWithUnreadableTake();
        PausedExecutorService mixing = new PausedExecutorService();
        // The paused executor holds the mix's background work until runAll, so the dialog is
        // dismissed before the mix runs.
        ShadowPausedAsyncTask.overrideExecutor(mixing);

        createMix();
        mixDialog().dismiss();
        screen.idle();
        mixing.runAll();
        screen.idle();

        // The failing mix ends with no toast and no asset sent.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(screen.jsApp.getReceivedCalls().toString().contains("createProjectAsset"));
    }

    private void openWithUnreadableTake() throws Exception {
        open(0, "");
        screen.wav("beat.wav", TracksStudioScreen.samples(100, 0));
        screen.wav("take1.wav", TracksStudioScreen.samples(100, 1));
        // Written directly instead of through wav(), so the file has no WAV header.
        Files.write(new File(screen.assets, "take2.wav").toPath(), "not a wav".getBytes());
        screen.open(1);
    }

    /** The track's volume as its row's volume bar sets it. */
    private void volume(int row, int volume) throws InterruptedException {
        RecyclerView tracks = screen.view(R.id.fst_recycler);
        SeekBar seek = tracks.getChildAt(row).findViewById(R.id.it_volume_seek_bar);
        seek.setProgress(volume);
        // The second call reports the change as a user drag, as in a real touch.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, volume, true);
        screen.idle();
    }

    /** The toolbar's menu, then its Create mix entry. */
    private void createMix() throws InterruptedException {
        // Counted before the click, so any asset the mix sends raises the count.
        sentBefore = assetsSent();
        screen.click(R.id.menu_button_TbV);
        RecyclerView menu = ((androidx.fragment.app.DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("MultiTrackMenu")).requireView().findViewById(R.id.fmm_menu);
        // Lays the menu out so its entries exist as children before one is clicked.
        TracksStudioScreen.layOut(menu);
        menu.getChildAt(1).performClick();
        screen.idle();
    }

    private AudioMixOutputFragment mixDialog() {
        return (AudioMixOutputFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("AudioMixOutputFragment");
    }

    /** Runs the main looper while the mix (or a download) works in the background, until a toast or a new asset. */
    private void awaitResult() throws InterruptedException {
        // Stops at 200 idles and returns quietly. A result that never came then fails in the
        // caller's assertions.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && assetsSent() == sentBefore; i++) {
            screen.idle();
        }
    }

    private long assetsSent() {
        return screen.jsApp.getReceivedCalls().stream().filter(call -> call.startsWith("createProjectAsset")).count();
    }

    /** Creates a mix and returns the file it wrote. */
    private File mixOf() throws Exception {
        // Snapshot of the file names before the mix. The first name not in it is the new mix file.
        List<String> before = Arrays.asList(screen.assets.list());
        createMix();
        awaitResult();
        for (File file : screen.assets.listFiles()) {
            if (!before.contains(file.getName())) {
                return file;
            }
        }
        throw new AssertionError("no mix written; calls " + screen.jsApp.getReceivedCalls());
    }

    /** The latest createProjectAsset call to the JS side, or "". */
    private String created() {
        String found = "";
        for (String call : screen.jsApp.getReceivedCalls()) {
            if (call.startsWith("createProjectAsset")) {
                // Keeps overwriting, so the last matching call wins.
                found = call;
            }
        }
        return found;
    }

    private static short[] read(File wav) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            ByteBuffer data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Assumes a 44-byte header: the rate is read at byte 24, the data size in bytes at
            // byte 40 (halved for 16-bit samples), and the samples start at byte 44,
            // little-endian.
            assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(bytes, 0, 4));
            assertEquals(TracksStudioScreen.RATE, data.getInt(24));
            short[] out = new short[data.getInt(40) / 2];
            data.position(44);
            data.asShortBuffer().get(out);
            return out;
        }
    }
}
