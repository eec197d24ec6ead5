/*
 * Generates audio in memory, writes it to WAV files with Wavs, and asks AudioAnalyzeService for
 * wave data through its static starters. Each test then runs the recorded start intent by hand and
 * waits for the single local broadcast that answers it. One test feeds a held six-second triad and
 * checks the key, the missing bpm and the stored Realm row. The other feeds a text file named .wav
 * and expects a failed status and no row, then passes silence straight to analyze.
 */
package com.qualera.tully.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.RealmModels.BeatWaveData;
import com.qualera.tully.RealmModels.RecordingWaveData;
import com.qualera.tully.wave.Wavs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

/** AudioAnalyzeService reads WAV files made here, stores the wave rows the view models look up and answers. */
@RunWith(RobolectricTestRunner.class)
public class AudioAnalyzeServiceTest {
    /**
     * Sample rate for every generated file, so seconds times RATE gives a sample count.
     */
    private static final int RATE = 44100;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default Realm, through which the test reads the rows the service stores.
     */
    private final Realm realm = Realm.getDefaultInstance();

    @Test
    public void heldChordGivesKeyAndNoBpm() throws Exception {
        float[] samples = new float[RATE * 6];
        for (int i = 0; i < samples.length; i++) {
            // A C major triad, each tone at 0.2, so the summed signal stays within ±0.6 and never
            // clips.
            for (double frequency : new double[] {261.63, 329.63, 392.00}) {
                samples[i] += (float) (0.2 * Math.sin(2 * Math.PI * frequency * i / RATE));
            }
        }
        Recording recording = new Recording();
        recording.setTid("chord.wav");
        recording.setProjectId("p1");
        recording.setId("r1");
        recording.setLocalPath(wav(samples).getAbsolutePath());

        AudioAnalyzeService.getRecordingWaveForm(app, new ArrayList<>(Collections.singletonList(recording)));
        Intent answer = runServiceAndAwait(AudioAnalyzeService.ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE);

        assertTrue(answer.getBooleanExtra(AudioAnalyzeService.ARG_PARAM_STATUS, false));
        assertEquals("C", answer.getStringExtra(AudioAnalyzeService.INTENT_PARAM_KEY));
        // A held chord yields no tempo, so the reply omits the bpm extra entirely instead of
        // sending a zero.
        assertFalse(answer.hasExtra(AudioAnalyzeService.INTENT_PARAM_BPM));
        RealmResults<RecordingWaveData> rows = realm.where(RecordingWaveData.class).equalTo("project_id", "p1").findAllAsync();
        assertEquals("r1", rows.get(0).getRecording_id());
        // Six seconds of audio give 6 × WAVE_POINTS_PER_SECOND wave points.
        assertEquals(6 * AudioAnalyzeService.WAVE_POINTS_PER_SECOND, rows.get(0).getWaves().length);
    }

    @Test
    public void fileThatIsNotAWavAnswersWithFailedStatusAndSilenceGivesNothing() throws Exception {
        // The file is named like audio but holds plain text, so only its contents can make the
        // analysis fail.
        File text = temp.newFile("beat.wav");
        Files.write(text.toPath(), "not audio".getBytes());
        BeatAudio beat = new BeatAudio();
        // The stored row id is built from this filename, not from the file's own name.
        beat.setFilename("text.wav");
        beat.setLocalPath(text.getAbsolutePath());

        AudioAnalyzeService.getAudioWaveForm(app, beat);
        Intent answer = runServiceAndAwait(AudioAnalyzeService.ACTION_PROJECT_AUDIO_WAVE_RESPONSE);

        assertFalse(answer.getBooleanExtra(AudioAnalyzeService.ARG_PARAM_STATUS, true));
        assertFalse(realm.where(BeatWaveData.class).equalTo("id", "0_text.wav").findFirstAsync().isValid());
        // analyze is called directly here: all-zero samples give neither a key nor a bpm.
        AudioAnalyzeService.Analysis silence = AudioAnalyzeService.analyze(wav(new float[RATE * 3]));
        assertEquals(null, silence.key);
        assertEquals(null, silence.bpm);
    }

    /** Runs the service the starter asked for and waits for its answer. */
    private Intent runServiceAndAwait(String action) throws InterruptedException {
        List<Intent> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        // Robolectric only records started services, so the intent the starter sent is taken here
        // and run by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The answer can come later than this call returns, hence the polling below.
        Robolectric.buildService(AudioAnalyzeService.class, started).create().startCommand(0, 1);
        // At most 300 rounds of 50 ms, about 15 s; each round idles the main looper so the local
        // broadcast is delivered.
        for (int wait = 0; answers.isEmpty() && wait < 300; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one answer: a second broadcast for the action would fail here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private File wav(float[] samples) throws IOException {
        return Wavs.write(temp.newFile(), RATE, samples);
    }
}
