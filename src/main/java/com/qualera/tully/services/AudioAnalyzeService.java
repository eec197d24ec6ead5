package com.qualera.tully.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualera.tully.FirebaseDataModels.AudioFile;
import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.FirebaseDataModels.ProjectBeat;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.RealmModels.BeatWaveData;
import com.qualera.tully.RealmModels.ProjectBeatWaveData;
import com.qualera.tully.RealmModels.RecordingWaveData;
import com.qualera.tully.Utils.UserIdUtils;
import com.qualera.tully.redesign.common.ProjectExtKt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Reads an audio file's 16-bit PCM WAV samples on a worker thread, computes the waveform the wave views draw (one
 * peak amplitude 0..127 each 1/20 s), the BPM from the amplitude envelope and the key from the pitch classes where
 * the samples show them (left out otherwise), stores them in the file's wave row (BeatWaveData, ProjectBeatWaveData,
 * RecordingWaveData) and answers each file with a local broadcast:
 * ACTION_PROJECT_AUDIO_WAVE_RESPONSE for beats, ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE for recordings, with
 * ARG_PARAM_STATUS (false when the file could not be read) and INTENT_PARAM_KEY / INTENT_PARAM_BPM when found.
 */
public class AudioAnalyzeService extends Service {
    private static final String TAG = AudioAnalyzeService.class.getSimpleName();

    public static final String ACTION_PROJECT_AUDIO_WAVE_RESPONSE = "ACTION_PROJECT_AUDIO_WAVE_RESPONSE";
    public static final String ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE = "ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE";
    public static final String ARG_PARAM_STATUS = "ARG_PARAM_STATUS";
    public static final String INTENT_PARAM_KEY = "INTENT_PARAM_KEY";
    public static final String INTENT_PARAM_BPM = "INTENT_PARAM_BPM";

    // The extras MainStudioViewController.generateBPMAndKey hands to startAnalyzingAudio, plus the file path.
    static final String ARG_ACTION = "ACTION";
    /**
     * ARG_OBJECT holds a ProjectBeat, an AudioFile, or a Recording or list of Recordings,
     * depending on ARG_ACTION.
     */
    static final String ARG_OBJECT = "OBJECT";
    static final String ARG_PATH = "PATH";
    static final String ACTION_FROM_PROJECT_BEAT = "ACTION_FROM_PROJECT_BEAT";
    static final String ACTION_AUDIO_PROJECT_RECORDING = "ACTION_AUDIO_PROJECT_RECORDING";
    static final String ACTION_FROM_IMPORT_BEAT = "ACTION_FROM_IMPORT_BEAT";

    /**
     * At 44100 Hz, one point covers 2205 samples.
     */
    static final int WAVE_POINTS_PER_SECOND = 20;
    /**
     * At 44100 Hz, a hop is 441 samples (10 ms) and the RMS window is 2205 samples (50 ms).
     */
    private static final int ENVELOPE_FRAMES_PER_SECOND = 100;
    /**
     * Indexed by MIDI note % 12, so 60 (C4) gives C and 69 (A4) gives A.
     */
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    // Krumhansl-Kessler key profiles, from the tonic up.
    private static final double[] MAJOR = {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    private static final double[] MINOR = {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    /**
     * A single thread, so requests are analysed one at a time, in arrival order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void getAudioWaveForm(Context context, AudioFile audioFile) {
        start(context, ACTION_FROM_IMPORT_BEAT, audioFile);
    }

    public static void getProjectAudioWaveForm(Context context, ProjectBeat projectBeat) {
        start(context, ACTION_FROM_PROJECT_BEAT, projectBeat);
    }

    public static void getRecordingWaveForm(Context context, ArrayList<Recording> recordings) {
        start(context, ACTION_AUDIO_PROJECT_RECORDING, recordings);
    }

    public static void startAnalyzingAudio(Context context, String path, Bundle extras) {
        // When path is null, the file is found from the object.
        context.startService(new Intent(context, AudioAnalyzeService.class).putExtras(extras).putExtra(ARG_PATH, path));
    }

    /** Stops the service; an analysis under way is dropped without an answer. */
    public static void cancelAnalyzeService(Context context) {
        context.stopService(new Intent(context, AudioAnalyzeService.class));
    }

    private static void start(Context context, String action, Serializable object) {
        Bundle extras = new Bundle();
        extras.putString(ARG_ACTION, action);
        extras.putSerializable(ARG_OBJECT, object);
        startAnalyzingAudio(context, null, extras);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Stops only this start; starts still queued keep running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        worker.execute(() -> {
            answer(intent);
            // stopSelf(startId) stops only if no later start came in. It is posted to the main
            // thread, where onStartCommand runs, so that check sees every start delivered so far.
            mainHandler.post(() -> stopSelf(startId));
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the job under way, whose answers are then withheld, and drops the queued
        // jobs.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("unchecked")
    private void answer(Intent intent) {
        String action = intent.getStringExtra(ARG_ACTION);
        Serializable object = intent.getSerializableExtra(ARG_OBJECT);
        String path = intent.getStringExtra(ARG_PATH);
        if (ACTION_AUDIO_PROJECT_RECORDING.equals(action)) {
            // A single Recording is accepted as well as a list.
            List<Recording> recordings = object instanceof Recording
                    ? Collections.singletonList((Recording) object) : (List<Recording>) object;
            // The rows are stored together: the track list asks again for each recording still without a row when
            // the stored rows change.
            List<RealmObject> rows = new ArrayList<>();
            List<Analysis> analyses = new ArrayList<>();
            for (Recording recording : recordings) {
                // A given path is used for every recording in the list.
                Analysis analysis = analyzeOrNull(path != null ? new File(path) : fileOf(recording));
                if (analysis != null) {
                    rows.add(new RecordingWaveData(rowId(recording.getTid()), recording.getProjectId(), recording.getId(), analysis.waves));
                }
                // Failures are kept as null, so each recording gets one answer, in order, and
                // failed ones get status false.
                analyses.add(analysis);
            }
            // Rows are stored before any answer is sent, so receivers find them.
            store(rows.toArray(new RealmObject[0]));
            for (Analysis analysis : analyses) respond(ACTION_PROJECT_RECORDINGS_AUDIO_WAVE_RESPONSE, analysis);
        } else if (ACTION_FROM_PROJECT_BEAT.equals(action)) {
            ProjectBeat beat = (ProjectBeat) object;
            Analysis analysis = analyzeOrNull(path != null ? new File(path) : fileOf(beat));
            if (analysis != null) store(new ProjectBeatWaveData(rowId(beat.getTid()), analysis.waves, analysis.key, analysis.bpm));
            respond(ACTION_PROJECT_AUDIO_WAVE_RESPONSE, analysis);
        } else if (ACTION_FROM_IMPORT_BEAT.equals(action)) {
            AudioFile audio = (AudioFile) object;
            String localPath = path != null ? path : audio.getLocalPath();
            Analysis analysis = analyzeOrNull(localPath == null ? null : new File(localPath));
            if (analysis != null) {
                // A BeatAudio is keyed by filename, and any other AudioFile by tid.
                String name = audio instanceof BeatAudio ? ((BeatAudio) audio).getFilename() : audio.getTid();
                store(new BeatWaveData(rowId(name), analysis.waves, analysis.key, analysis.bpm));
            }
            respond(ACTION_PROJECT_AUDIO_WAVE_RESPONSE, analysis);
        }
    }

    /** A recording's file: its local path, else its tid in the asset folder. */
    private static File fileOf(Recording recording) {
        return recording.getLocalPath() != null ? new File(recording.getLocalPath()) : ProjectExtKt.getRecordingFile(recording);
    }

    /** The wave rows are keyed "<legacyUserId>_<tid or filename>", as the view models look them up. */
    private static String rowId(String name) {
        return UserIdUtils.INSTANCE.getLegacyId() + "_" + name;
    }

    private static void store(RealmObject... rows) {
        if (rows.length == 0) return;
        // Opened and closed on the worker thread, because Realm instances are bound to their
        // thread.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(transaction -> {
                // Analysing a file again overwrites the row with the same id.
                for (RealmObject row : rows) transaction.insertOrUpdate(row);
            });
        } finally {
            realm.close();
        }
    }

    private static Analysis analyzeOrNull(File file) {
        try {
            // No file counts as a failed analysis.
            return file == null ? null : analyze(file);
        } catch (IOException e) {
            Log.e(TAG, "cannot analyze " + file + ": " + e.getMessage());
            return null;
        }
    }

    private void respond(String action, Analysis analysis) {
        // Only shutdownNow interrupts this thread, so a destroyed service sends no answer.
        if (Thread.currentThread().isInterrupted()) return;
        Intent response = new Intent(action).putExtra(ARG_PARAM_STATUS, analysis != null);
        if (analysis != null && analysis.key != null) response.putExtra(INTENT_PARAM_KEY, analysis.key);
        if (analysis != null && analysis.bpm != null) response.putExtra(INTENT_PARAM_BPM, analysis.bpm.floatValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /** What one file gives: the waveform bytes, and the key and BPM, each null when the samples do not show it. */
    static final class Analysis {
        final byte[] waves;
        final String key;
        final Float bpm;

        Analysis(byte[] waves, String key, Float bpm) {
            this.waves = waves;
            this.key = key;
            this.bpm = bpm;
        }
    }

    static Analysis analyze(File file) throws IOException {
        int[] sampleRate = new int[1];
        float[] samples = readMonoWav(file, sampleRate);
        return new Analysis(waves(samples, sampleRate[0]), key(samples, sampleRate[0]), bpm(samples, sampleRate[0]));
    }

    /** The samples of a 16-bit PCM WAV file, channels averaged, from -1 to 1; sampleRate[0] receives the rate. */
    static float[] readMonoWav(File file, int[] sampleRate) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            String riff = new String(id, "US-ASCII");
            // The RIFF size is not used.
            in.readInt();
            in.readFully(id);
            if (!riff.equals("RIFF") || !new String(id, "US-ASCII").equals("WAVE")) throw new IOException("not a WAV file");
            int channels = 0, bits = 0;
            while (true) {
                in.readFully(id);
                // WAV fields are little-endian and DataInputStream reads big-endian, hence
                // reverseBytes.
                int size = Integer.reverseBytes(in.readInt());
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    // The format tag is read past. Only channels, rate and bit depth are kept.
                    in.readShort();
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate[0] = Integer.reverseBytes(in.readInt());
                    // Skips the byte rate (4 bytes) and block align (2 bytes).
                    in.skipBytes(6);
                    bits = Short.reverseBytes(in.readShort());
                    // Skips the rest of a longer fmt chunk plus its pad byte: size 18 skips 2, and
                    // size 16 skips none.
                    in.skipBytes(size - 16 + (size & 1));
                } else if (chunk.equals("data")) {
                    // fmt must come before data. Otherwise bits is still 0 and the file is
                    // refused.
                    if (bits != 16 || channels < 1 || sampleRate[0] <= 0) throw new IOException("not 16-bit PCM");
                    // A size of 0 or past 2 GB (as streamed recordings write it) reads to the end of the file.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[65536];
                    long left = size > 0 ? size : Long.MAX_VALUE;
                    // Stops at the declared size or at end of file, whichever comes first.
                    for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                        out.write(buffer, 0, n);
                    }
                    byte[] data = out.toByteArray();
                    // A trailing partial frame is dropped, so 10 stereo bytes give 2 frames.
                    int frames = data.length / (2 * channels);
                    float[] samples = new float[frames];
                    for (int i = 0; i < frames; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            int at = (i * channels + c) * 2;
                            // The low byte is masked and the high byte keeps its sign: 0x00,0x80
                            // gives -32768, and 0xFF,0x7F gives 32767.
                            sum += (short) ((data[at] & 0xFF) | (data[at + 1] << 8));
                        }
                        // -32768 maps to -1. A stereo frame is the mean of both channels.
                        samples[i] = sum / (32768f * channels);
                    }
                    return samples;
                } else {
                    // Skipped together with its pad byte. A file with no data chunk ends in
                    // EOFException at readFully, which is an IOException.
                    in.skipBytes(size + (size & 1));
                }
            }
        }
    }

    /** One byte a point: the peak amplitude of each 1/20 s, 0 to 127. */
    static byte[] waves(float[] samples, int sampleRate) {
        // max(1, ...) keeps a rate under 20 Hz from giving a zero window.
        int window = Math.max(1, sampleRate / WAVE_POINTS_PER_SECOND);
        // Rounded up: 44100 samples at 44100 Hz give 20 points, and 44101 give 21, the last
        // covering one sample.
        byte[] waves = new byte[(samples.length + window - 1) / window];
        for (int point = 0; point < waves.length; point++) {
            float peak = 0;
            for (int i = point * window; i < Math.min(samples.length, (point + 1) * window); i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
            }
            // A peak of 1.0 gives 127, and 0.5 gives 64.
            waves[point] = (byte) Math.min(127, Math.round(peak * 127));
        }
        return waves;
    }

    /**
     * Tempo from the amplitude envelope: RMS over 50 ms each 10 ms (smoothing out the beating of held notes), the rises of at least a tenth of the loudest frame as onsets,
     * and the autocorrelation of the onsets over 60..200 BPM. Null when there are fewer than 4 onsets or they do not
     * repeat at one period (the best lag, with its neighbours, correlating under 0.3 of the onsets with themselves).
     */
    static Float bpm(float[] samples, int sampleRate) {
        int hop = Math.max(1, sampleRate / ENVELOPE_FRAMES_PER_SECOND), window = 5 * hop;
        // 10 s at 44100 Hz gives (441000 - 2205) / 441 = 995 frames. Audio shorter than one window
        // gives none.
        int frames = Math.max(0, (samples.length - window) / hop);
        double[] envelope = new double[frames];
        double loudest = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * hop; i < f * hop + window; i++) sum += samples[i] * samples[i];
            envelope[f] = Math.sqrt(sum / window);
            loudest = Math.max(loudest, envelope[f]);
        }
        double[] onsets = new double[frames];
        int count = 0;
        for (int f = 1; f < frames; f++) {
            double rise = envelope[f] - envelope[f - 1];
            // The threshold is relative to the loudest frame. Near-silence, under 1e-4, gives no
            // onsets.
            if (rise >= 0.1 * loudest && loudest > 1e-4) {
                onsets[f] = rise;
                // A run of rising frames counts as one onset, though each frame keeps its rise.
                if (onsets[f - 1] == 0) count++;
            }
        }
        // 30 frames (200 BPM) up to 100 frames (60 BPM).
        int minLag = ENVELOPE_FRAMES_PER_SECOND * 60 / 200, maxLag = ENVELOPE_FRAMES_PER_SECOND * 60 / 60;
        // At 44100 Hz this needs at least 102 frames, about 1.07 s of audio.
        if (count < 4 || frames <= maxLag + 1) return null;
        // Lags go up to maxLag + 1, so the top lag has its right neighbour. minLag - 1 is 29.
        double[] correlation = new double[maxLag + 2];
        for (int lag = 0; lag <= maxLag + 1; lag++) {
            for (int f = 0; f + lag < frames; f++) correlation[lag] += onsets[f] * onsets[f + lag];
        }
        // A period between two frames splits its peak over two lags, so each lag is taken with its neighbours.
        int best = minLag;
        double bestSum = 0;
        // Strict >, so among equal sums the shortest lag, the fastest tempo, is kept.
        for (int lag = minLag; lag <= maxLag; lag++) {
            double sum = correlation[lag - 1] + correlation[lag] + correlation[lag + 1];
            if (sum > bestSum) {
                bestSum = sum;
                best = lag;
            }
        }
        // correlation[0] is the onsets' sum of squares.
        if (bestSum < 0.3 * correlation[0]) return null;
        // The weighted centre of the three lags: 49, 50, 51 at 0, 2, 2 give 50.5 frames, about
        // 118.8 BPM.
        double period = ((best - 1) * correlation[best - 1] + best * correlation[best] + (best + 1) * correlation[best + 1]) / bestSum;
        // 6000 / period, so 50 frames (0.5 s) gives 120 BPM.
        return (float) (60.0 * ENVELOPE_FRAMES_PER_SECOND / period);
    }

    /**
     * Key from the pitch classes (C3..B6, measured in half a second each second) matched to the Krumhansl-Kessler
     * major and minor profiles, e.g. "C" or "Am". Null for silence, for pitch classes all alike, or when no key correlates at least 0.6.
     */
    static String key(float[] samples, int sampleRate) {
        double[] chroma = new double[12];
        // Each measurement is half a second, 22050 samples at 44100 Hz, and starts step a full
        // second.
        int frame = sampleRate / 2;
        // Audio under half a second leaves chroma at zero, so no key.
        for (int start = 0; start + frame <= samples.length; start += sampleRate) {
            // MIDI notes 48 to 95. Note 69 is 440 Hz and note 57 is 220 Hz.
            for (int note = 48; note < 96; note++) {
                // Goertzel coefficient 2cos(2πf/fs) for the note's frequency.
                double coefficient = 2 * Math.cos(2 * Math.PI * 440 * Math.pow(2, (note - 69) / 12.0) / sampleRate);
                double s1 = 0, s2 = 0;
                for (int i = start; i < start + frame; i++) {
                    double s0 = samples[i] + coefficient * s1 - s2;
                    s2 = s1;
                    s1 = s0;
                }
                // Squared magnitude is s1² + s2² − coefficient·s1·s2, and max(0) stops rounding
                // from going negative. Dividing by frame keeps frame length from scaling it, and
                // note % 12 folds the octaves together.
                chroma[note % 12] += Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coefficient * s1 * s2)) / frame;
            }
        }
        // Noise and clicks sound every pitch class alike: the classes must differ (spread at least 0.3 of the mean).
        double mean = 0, spread = 0;
        for (double value : chroma) mean += value / 12;
        for (double value : chroma) spread += (value - mean) * (value - mean) / 12;
        if (mean < 1e-4 || Math.sqrt(spread) < 0.3 * mean) return null;
        String key = null;
        // Strict > with major checked first, so a minor key must beat its own tonic's major. Ties
        // keep the earlier tonic.
        double best = 0.6;
        for (int tonic = 0; tonic < 12; tonic++) {
            double major = correlation(chroma, MAJOR, tonic), minor = correlation(chroma, MINOR, tonic);
            if (major > best) {
                best = major;
                key = NOTES[tonic];
            }
            if (minor > best) {
                best = minor;
                key = NOTES[tonic] + "m";
            }
        }
        return key;
    }

    private static double correlation(double[] chroma, double[] profile, int tonic) {
        double meanChroma = 0, meanProfile = 0;
        for (int i = 0; i < 12; i++) {
            meanChroma += chroma[i] / 12;
            meanProfile += profile[i] / 12;
        }
        double product = 0, chromaSquares = 0, profileSquares = 0;
        for (int i = 0; i < 12; i++) {
            // The rotation lines the tonic up with profile[0]: for tonic 9 (A), chroma[9] meets
            // profile[0].
            double c = chroma[(i + tonic) % 12] - meanChroma, p = profile[i] - meanProfile;
            product += c * p;
            chromaSquares += c * c;
            profileSquares += p * p;
        }
        // A flat chroma gets no correlation. The fixed profiles never have zero spread.
        return chromaSquares == 0 ? 0 : product / Math.sqrt(chromaSquares * profileSquares);
    }
}
